package com.ralrinex.org.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrinex.org.BackendTestCase;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexOCCError;
import com.ralrinex.org.RalrinexQuery;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.batch.RalrinexBatch;
import com.ralrinex.org.entities.RalrinexEntity;
import com.ralrinex.org.users.RalrinexAuthNode.AuthType;
import com.ralrinex.org.users.RalrinexUser.OperationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;

public class RalrinexUserTest extends BackendTestCase {

    private RalrinexUser registerByEmail(String email, String password) {
        RalrinexUser.requestCode(OperationType.REGISTER_EMAIL, email);
        return new RalrinexUser("Ann", null, null, null)
                .registerByEmail(email, password, backend.mailedCode(email)).getResult();
    }

    @Test
    public void registersByEmailFacebookAndInternalToken() throws Exception {
        RalrinexUser ann = registerByEmail("ann@mail.example", "secret");
        assertNotNull(ann.getId());
        assertEquals("Ann", ann.getFullName());
        assertEquals("ann@mail.example", ann.getAuthenticators().getAuthenticator(AuthType.EMAIL).getEmail());
        assertTrue(new RalrinexUser().registerByEmail("bo@mail.example", "pw", "000000").hasError());
        Capture<RalrinexUser> malformed = new Capture<>();
        new RalrinexUser().registerByEmailAsync("yara at fenwick", "pw", "000000", malformed);
        assertEquals(3, malformed.error.getSubcode());

        RalrinexUser.requestCode(OperationType.REGISTER_EMAIL, "cy@mail.example");
        RalrinexResult<RalrinexSession> cy = new RalrinexUser()
                .registerAndLoginByEmail("cy@mail.example", "pw", backend.mailedCode("cy@mail.example"));
        assertEquals(Ralrinex.getUserId(), cy.getResult().getUserId());

        RalrinexUser fb = new RalrinexUser().registerByFacebook("fb-1", "fb-token").getResult();
        assertEquals("fb-1", fb.getAuthenticators().getAuthenticator(AuthType.FACEBOOK).getFacebookId());
        assertFalse(new RalrinexUser().registerAndLoginByFacebook("fb-2", "fb-token").hasError());

        RalrinexUser internal = new RalrinexUser().registerByInternalToken("xuser_t1", "internal-ann").getResult();
        assertEquals("internal-ann", internal.getAuthenticators().getAuthenticator(AuthType.INTERNAL_TOKEN).getInternalId());
        RalrinexResult<RalrinexSession> assigned = new RalrinexUser().registerAndLoginByInternalToken("xuser_t2");
        assertFalse(assigned.hasError());

        Capture<RalrinexSession> async = new Capture<>();
        new RalrinexUser().registerAndLoginByInternalTokenAsync("xuser_t3", "internal-dee", async);
        String userId = async.await().response.getContent().getUserId();
        assertEquals(Ralrinex.getUserId(), userId);

        RalrinexBatch.start();
        assertNull(new RalrinexUser().registerAndLoginByFacebook("fb-3", "fb-token"));
        assertFalse(RalrinexBatch.request().hasError());

        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertNotNull(registerByEmail("ida@mail.example", "pw").getId());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aConflictCarriesTheUpdatedEntity() {
        RalrinexUser ann = registerByEmail("ann@mail.example", "secret");
        RalrinexUser.requestCode(OperationType.REGISTER_EMAIL, "ann@mail.example");
        RalrinexError error = new RalrinexUser().registerByEmail("ann@mail.example", "other",
                backend.mailedCode("ann@mail.example")).getErrorResult();
        assertEquals(409, error.getStatusCode());

        RalrinexEntity entity = new RalrinexOCCError(error).getUpdatedEntity("users");
        assertEquals(ann.getId(), entity.getId());
        assertEquals("Ann", entity.getValues().get("fullName"));
    }

    @Test
    public void getsReplacesAndDeletesAProfile() throws Exception {
        RalrinexUser ann = registerByEmail("ann@mail.example", "secret");
        RalrinexSession.openByEmail("ann@mail.example", "secret");

        ann.setFullName("Ann Lee");
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("plan", "gold");
        ann.setMetaValues(meta);
        assertFalse(ann.replace().hasError());
        HashMap<String, Object> custom = new HashMap<>();
        custom.put("level", 3);
        ann.replaceCustomValues(custom);

        Capture<RalrinexUser> got = new Capture<>();
        new RalrinexUser().getAsync(ann.getId(), got);
        RalrinexUser read = got.await().response.getContent();
        assertEquals("Ann Lee", read.getFullName());
        assertEquals("gold", read.getMetaValues().get("plan"));
        assertEquals(3.0, read.getCustomValues().get("level"));

        assertEquals("OK", ann.delete().getResult());
        assertEquals(404, new RalrinexUser().get(ann.getId()).getErrorResult().getStatusCode());
    }

    @Test
    public void queriesUsersByEmailAndByFacebook() {
        registerByEmail("ann@mail.example", "a");
        registerByEmail("bob@mail.example", "b");
        registerByEmail("cy@mail.example", "c");
        new RalrinexUser().registerByFacebook("fb-1", "t");

        RalrinexQuery query = new RalrinexQuery();
        query.whereAuthenticatorsAreEqualTo(new ArrayList<>(Arrays.asList("cy@mail.example", "ann@mail.example")));
        query.addOrderField("id", RalrinexQuery.OrderDirection.DESC);
        query.setLimit(1);
        ArrayList<RalrinexUser> found = RalrinexUser.queryByEmail(query).getResult();
        assertEquals(1, found.size());
        assertEquals("cy@mail.example", found.get(0).getAuthenticators().getAuthenticator(AuthType.EMAIL).getEmail());

        RalrinexQuery byFacebook = new RalrinexQuery();
        byFacebook.where("fb-1");
        found = RalrinexUser.queryByFacebook(byFacebook).getResult();
        assertEquals("fb-1", found.get(0).getAuthenticators().getAuthenticator(AuthType.FACEBOOK).getFacebookId());
    }

    @Test
    public void updatesCredentialsWithCodes() throws Exception {
        RalrinexUser ann = registerByEmail("ann@mail.example", "secret");
        RalrinexSession.openByEmail("ann@mail.example", "secret");

        RalrinexUser.requestCode(OperationType.CHANGE_EMAIL, "ann+1@new.example");
        assertNotNull(backend.mailedCode("ann+1@new.example"));
        Capture<String> requested = new Capture<>();
        RalrinexUser.requestCodeAsync(OperationType.CHANGE_EMAIL, "ann+2@new.example", requested);
        requested.await();
        assertNotNull(backend.mailedCode("ann+2@new.example"));
        RalrinexUser.requestCode(OperationType.CHANGE_EMAIL, "ann@new.example");
        ann.updateEmail("ann@new.example", "secret", backend.mailedCode("ann@new.example"));
        assertEquals("ann@new.example", ann.getAuthenticators().getAuthenticator(AuthType.EMAIL).getEmail());

        assertEquals(401, ann.changePassword("next", "wrong").getErrorResult().getStatusCode());
        assertFalse(ann.changePassword("next", "secret").hasError());
        assertFalse(RalrinexSession.openByEmail("ann@new.example", "next").hasError());

        RalrinexUser.requestCode(OperationType.RESET_PASSWORD, "ann@new.example");
        RalrinexResult<RalrinexUser> reset = RalrinexUser.resetPassword("ann@new.example", "third", backend.mailedCode("ann@new.example"));
        assertEquals(ann.getId(), reset.getResult().getId());
        RalrinexUser.requestCode(OperationType.RESET_PASSWORD, "ann@new.example");
        assertFalse(ann.resetPassword("fourth", backend.mailedCode("ann@new.example")).hasError());
        assertTrue(RalrinexSession.openByEmail("ann@new.example", "third").hasError());
        assertFalse(RalrinexSession.openByEmail("ann@new.example", "fourth").hasError());

        ann.updateFacebookAccount("fb-9", "fb-token");
        assertFalse(RalrinexSession.openByFacebook("fb-9", "fb-token").hasError());
        ann.updateInternalToken("xuser_t9");
        String internalId = ann.getAuthenticators().getAuthenticator(AuthType.INTERNAL_TOKEN).getInternalId();
        assertFalse(RalrinexSession.openByInternalToken("xuser_t9", internalId).hasError());

        String tokenTwo = RalrinexUser.getInternalTokenTwo().getResult();
        assertEquals(ann.getId(), RalrinexSession.openByInternalTokenTwo(tokenTwo).getResult().getUserId());
    }
}
