/*
 * Checks how Ralrinex picks its base URL and how createRestHeader builds header pairs. Initialize,
 * setEnvironment and setCustomEnvironment choose the URL, and the headers come from the app id,
 * the stored session token and the gzip flag. Everything runs on static state in a fixed order:
 * initialize, switch environments, then set the session and gzip before each header build. The
 * session is removed at the end.
 */
package com.ralrinex.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RalrinexConfigTest {

    @Test
    public void initializePicksTheEnvironmentAndBuildsTheHeaders() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.ralrinex.org", app.getPackageName());

        Ralrinex.initialize(app, "app-1", Ralrinex.KEnvironment.PRO);
        assertEquals("https://api.ralrinex.com", Ralrinex.getEnvironment());
        assertEquals(Ralrinex.KEnvironment.PRO, Ralrinex.getCurrentEnvironment());
        Ralrinex.setEnvironment(Ralrinex.KEnvironment.DEV);
        assertEquals("https://api-dev.ralrinex.com", Ralrinex.getEnvironment());
        Ralrinex.setCustomEnvironment("http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080", Ralrinex.getEnvironment());
        // After a custom URL is set, getCurrentEnvironment reports PRE, not the DEV selected just
        // before it.
        assertEquals(Ralrinex.KEnvironment.PRE, Ralrinex.getCurrentEnvironment());

        Ralrinex.setUserSession("token-1");
        Ralrinex.setAcceptGzipEncoding(false);
        // With flags (true, false) and gzip off, the result includes the app id, the session token
        // and the JSON content type, but no gzip header.
        ArrayList<NameValuePair> headers = Ralrinex.createRestHeader(true, false);
        assertTrue(headers.contains(new BasicNameValuePair("Ralrinex-App-Id", "app-1")));
        assertTrue(headers.contains(new BasicNameValuePair("Ralrinex-Session-Token", "token-1")));
        assertTrue(headers.contains(new BasicNameValuePair("Content-Type", "application/json")));
        assertFalse(headers.contains(new BasicNameValuePair("Accept-Encoding", "gzip")));

        Ralrinex.setAcceptGzipEncoding(true);
        // With flags (false, true) and gzip on, the result is the opposite: Accept-Encoding gzip
        // is present, and the content type and session token are absent.
        headers = Ralrinex.createRestHeader(false, true);
        assertTrue(headers.contains(new BasicNameValuePair("Accept-Encoding", "gzip")));
        assertFalse(headers.contains(new BasicNameValuePair("Content-Type", "application/json")));
        assertFalse(headers.contains(new BasicNameValuePair("Ralrinex-Session-Token", "token-1")));
        // Clears the static session token so it does not carry over past this test.
        Ralrinex.removeUserSession();
    }
}
