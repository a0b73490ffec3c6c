/*
 * Calls hosted functions by name through RalrinexCode with GET and POST, both synchronously and
 * asynchronously. Each function's output is read from getResult of the returned code object, and a
 * failure from hasError and getErrorDescription on that same object.
 */
package com.ralrinex.org.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrinex.org.BackendTestCase;

import org.junit.Test;

public class RalrinexCodeTest extends BackendTestCase {

    @Test
    public void callsHostedFunctionsByGetAndPost() throws Exception {
        // The arguments carry leading and trailing spaces, yet the function still sums them to
        // "3".
        RalrinexCode sum = RalrinexCode.makeGetRequest("sum", new String[] {" 1", "2 "}, true).getResult();
        assertFalse(sum.hasError());
        assertEquals("3", sum.getResult());
        assertEquals("ab", RalrinexCode.makePostRequest("concat", new String[] {"a", "b"}, false).getResult().getResult());

        Capture<RalrinexCode> async = new Capture<>();
        RalrinexCode.makePostRequestAsync("sum", new String[] {"4", "5"}, async);
        assertEquals("9", async.await().response.getContent().getResult());

        // "a&b=c" and "d e" come back joined unchanged, so &, = and the space survive the GET
        // path. "x+y" and "?z" check the same for + and ? on the async GET.
        assertEquals("a&b=cd e", RalrinexCode.makeGetRequest("concat", new String[] {"a&b=c", "d e"}).getResult().getResult());
        Capture<RalrinexCode> asyncGet = new Capture<>();
        RalrinexCode.makeGetRequestAsync("concat", new String[] {"x+y", "?z"}, asyncGet);
        assertEquals("x+y?z", asyncGet.await().response.getContent().getResult());
    }

    @Test
    public void aFailedFunctionIsReadFromTheCode() {
        // A missing function still yields a code object as the result, and the error is carried
        // inside it.
        RalrinexCode failed = RalrinexCode.makeGetRequest("missing", null).getResult();
        assertTrue(failed.hasError());
        assertEquals("No function named missing", failed.getErrorDescription());
    }
}
