package com.ralrinex.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrinex.org.users.RalrinexUser;

import org.junit.Test;

public class KRestClientTest extends BackendTestCase {

    @Test
    public void anErrorReplyThatIsNotJsonIsMalformed() {
        Ralrinex.setServerAppVersion("v9");
        RalrinexResult<RalrinexUser> result = new RalrinexUser().get("user-1");
        assertTrue(result.hasError());
        assertEquals(-1, result.getErrorResult().getStatusCode());
        assertEquals(3, result.getErrorResult().getSubcode());
        assertEquals("Malformed response", result.getErrorResult().getMessage());
    }
}
