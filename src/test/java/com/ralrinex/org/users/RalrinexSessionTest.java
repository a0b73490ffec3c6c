/*
 * Registers one user by email, Facebook and internal token, with the email code taken from the
 * mailed message after requestCode. It then opens a session by each route, including a second
 * internal token fetched while signed in, reads that session and closes it. Opening a session
 * stores its token and user id on Ralrinex, and getSession and close work from that stored token.
 * The second test checks each refusal and that a failed open leaves the stored token as "".
 */
package com.ralrinex.org.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrinex.org.BackendTestCase;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexResult;

import org.junit.Test;

public class RalrinexSessionTest extends BackendTestCase {

    @Test
    public void opensEachKindOfSessionGetsAndClosesIt() throws Exception {
        RalrinexUser user = new RalrinexUser();
        RalrinexUser.requestCode(RalrinexUser.OperationType.REGISTER_EMAIL, "ann@mail.example");
        // registerByEmail needs the code mailed by requestCode, which is read back from the
        // backend here.
        user.registerByEmail("ann@mail.example", "secret", backend.mailedCode("ann@mail.example"));
        new RalrinexUser().registerByFacebook("fb-1", "fb-token");
        new RalrinexUser().registerByInternalToken("xuser_tok1", "internal-ann");

        RalrinexResult<RalrinexSession> byEmail = RalrinexSession.openByEmail("ann@mail.example", "secret");
        assertFalse(byEmail.hasError());
        assertEquals(user.getId(), byEmail.getResult().getUserId());
        // A successful open stores the session token and user id on Ralrinex.
        assertEquals(byEmail.getResult().getSessionToken(), Ralrinex.getUserSession());
        assertEquals(user.getId(), Ralrinex.getUserId());

        assertFalse(RalrinexSession.openByFacebook("fb-1", "fb-token").hasError());
        assertFalse(RalrinexSession.openByInternalToken("xuser_tok1", "internal-ann").hasError());

        // The email session is reopened so that getInternalTokenTwo runs under this user's
        // session.
        RalrinexSession.openByEmail("ann@mail.example", "secret");
        String tokenTwo = RalrinexUser.getInternalTokenTwo().getResult();
        Capture<RalrinexSession> async = new Capture<>();
        RalrinexSession.openByInternalTokenTwoAsync(tokenTwo, async);
        assertEquals(user.getId(), async.await().response.getContent().getUserId());

        String token = Ralrinex.getUserSession();
        RalrinexResult<RalrinexSession> got = RalrinexSession.getSession(token);
        assertTrue(got.getResult().isActive());
        assertEquals("app-1", got.getResult().getAppId());

        assertEquals("OK", RalrinexSession.close().getResult());
        // After close, the same token reads back as inactive rather than failing.
        assertFalse(RalrinexSession.getSession(token).getResult().isActive());
    }

    @Test
    public void refusesWrongCredentials() {
        // A blank internal token is refused with subcode 3 and this message, and a null second
        // token also fails.
        RalrinexResult<RalrinexSession> noToken = RalrinexSession.openByInternalToken(" ", "internal-ann");
        assertTrue(noToken.hasError());
        assertEquals(3, noToken.getErrorResult().getSubcode());
        assertEquals("No internal token or valid user.", noToken.getErrorResult().getMessage());
        assertTrue(RalrinexSession.openByInternalTokenTwo(null).hasError());

        RalrinexUser.requestCode(RalrinexUser.OperationType.REGISTER_EMAIL, "bob@mail.example");
        new RalrinexUser().registerByEmail("bob@mail.example", "secret", backend.mailedCode("bob@mail.example"));
        RalrinexResult<RalrinexSession> wrong = RalrinexSession.openByEmail("bob@mail.example", "guess");
        assertTrue(wrong.hasError());
        // A wrong password gives 401 with this message and a null result, and no session token is
        // stored.
        assertEquals(401, wrong.getErrorResult().getStatusCode());
        assertEquals("Wrong email or password", wrong.getErrorResult().getMessage());
        assertNull(wrong.getResult());
        assertEquals("", Ralrinex.getUserSession());
    }
}
