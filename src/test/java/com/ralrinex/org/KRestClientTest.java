/*
 * Exercises KRestClient against the backend: sync and async requests with and without gzip, error
 * bodies read into RalrinexError, file uploads, offline handling and retries against a server that
 * never answers. Async results land in RestCapture, which holds either the response text or the
 * error in a single slot.
 */
package com.ralrinex.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ralrinex.org.KRestClient.RequestMethod;
import com.ralrinex.org.users.RalrinexUser;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class KRestClientTest extends BackendTestCase {

    /** A KRestListener that keeps its answer; await runs the main looper until it comes. */
    static class RestCapture implements KRestListener {
        /**
         * One slot for both outcomes: a String on success, a RalrinexError on failure, null while
         * waiting.
         */
        final AtomicReference<Object> answer = new AtomicReference<>();

        @Override
        public void onComplete(String response) {
            answer.set(response);
        }

        @Override
        public void onError(RalrinexError error) {
            answer.set(error);
        }

        /**
         * Returns null if nothing arrives within 10 s.
         */
        Object await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (answer.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return answer.get();
        }
    }

    @Test
    public void executesRequestsAndReadsGzippedReplies() throws Exception {
        String url = backend.url() + "/v1/currentTime";
        // Gzip is accepted by default here, so this checks that a compressed reply is read back as
        // text.
        RalrinexResult<String> zipped = KRestClient.executeSync(RequestMethod.GET, url, Ralrinex.createRestHeader(true, false), null);
        assertTrue(new JSONObject(zipped.getResult()).has("timeInMillisFrom1970"));

        // Gzip is off only while this request's header is built, then turned back on so later
        // requests and later tests accept it again.
        Ralrinex.setAcceptGzipEncoding(false);
        RestCapture plain = new RestCapture();
        KRestClient.executeAsync(RequestMethod.GET, url, Ralrinex.createRestHeader(true, false), null, plain);
        Ralrinex.setAcceptGzipEncoding(true);
        assertTrue(new JSONObject((String) plain.await()).has("timeInISO8601"));

        RestCapture refused = new RestCapture();
        // The 404 body is read into the error's status code and message.
        KRestClient.executeAsync(RequestMethod.GET, backend.url() + "/v1/users/nobody", Ralrinex.createRestHeader(true, false), null, refused);
        RalrinexError error = (RalrinexError) refused.await();
        assertEquals(404, error.getStatusCode());
        assertEquals("No user nobody", error.getMessage());

        // A PUT with an empty body list still completes, and the backend reports size 0.
        RalrinexResult<String> bodiless = KRestClient.executeSync(RequestMethod.PUT, backend.url() + "/v1/files/empty", Ralrinex.createRestHeader(true, false), new ArrayList<>());
        assertEquals(0, new JSONObject(bodiless.getResult()).getInt("size"));
    }

    @Test
    public void uploadsAFileAndReadsItBack() throws Exception {
        File file = new File(app.getCacheDir(), "note.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("hello file");
        }
        // Uploads go to the files environment, and a plain GET of the same URL returns the
        // content.
        String url = Ralrinex.getFilesEnvironment() + "/v1/files/notes/note.txt";
        JSONObject stored = new JSONObject(KRestClient.uploadFileSync(file, url, Ralrinex.createRestHeader(true, true)).getResult());
        // "hello file" is ten characters, so the stored size is 10.
        assertEquals(10, stored.getInt("size"));
        assertEquals("text/plain", stored.getString("contentType"));
        assertEquals("hello file", KRestClient.executeSync(RequestMethod.GET, url, Ralrinex.createRestHeader(true, false), null).getResult());

        RestCapture async = new RestCapture();
        KRestClient.uploadFileAsync(file, url + ".copy", Ralrinex.createRestHeader(true, true), async);
        assertEquals("notes/note.txt.copy", new JSONObject((String) async.await()).getString("file"));
        // A missing file gives an error with subcode -1, both here and in the async call below.
        assertEquals(-1, KRestClient.uploadFileSync(new File(app.getCacheDir(), "none"), url, null).getErrorResult().getSubcode());
        AtomicReference<Thread> listenerThread = new AtomicReference<>();
        // Records the thread that runs onError, to check that even this failure is delivered on
        // the main looper thread.
        RestCapture missing = new RestCapture() {
            @Override
            public void onError(RalrinexError error) {
                listenerThread.set(Thread.currentThread());
                super.onError(error);
            }
        };
        KRestClient.uploadFileAsync(new File(app.getCacheDir(), "none"), url, null, missing);
        assertEquals(-1, ((RalrinexError) missing.await()).getSubcode());
        assertEquals(Looper.getMainLooper().getThread(), listenerThread.get());
    }

    @Test
    public void offlineWaitEndsInConnectionError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, plus retry intervals of 10 ms, keep the offline wait short.
        shadowOf(cm).setActiveNetworkInfo(null);
        Ralrinex.setRetryIntervals(new long[] {10, 10});
        RalrinexResult<RalrinexUser> result = new RalrinexUser().get("user-1");
        // The sync call ends with the message Connection Error; the async call below reports
        // subcode 1.
        assertEquals("Connection Error", result.getErrorResult().getMessage());

        RestCapture async = new RestCapture();
        KRestClient.executeAsync(RequestMethod.GET, backend.url() + "/v1/currentTime", null, null, async);
        assertEquals(1, ((RalrinexError) async.await()).getSubcode());
    }

    @Test
    public void retriesOnTimeoutsThenGivesUp() throws Exception {
        List<Socket> held = new ArrayList<>();
        // A server socket that accepts connections but never answers, so each attempt runs into
        // the socket timeout.
        try (ServerSocket silent = new ServerSocket(0)) {
            Thread acceptor = new Thread(() -> {
                try {
                    // Keeps up to 10 accepted sockets open; closing the server socket at the end
                    // makes accept throw, which ends the thread.
                    while (held.size() < 10) {
                        held.add(silent.accept());
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            acceptor.start();
            // A 200 ms timeout and two retry intervals mean one attempt plus two retries: three
            // connections, at least 3 × 200 + 2 × 10 = 620 ms, ending with status 508.
            Ralrinex.setSocketTimeout(200);
            Ralrinex.setRetryIntervals(new long[] {10, 10});
            RalrinexResult<String> result = KRestClient.executeSync(RequestMethod.GET,
                    "http://127.0.0.1:" + silent.getLocalPort() + "/v1/currentTime", null, null);
            assertEquals(508, result.getErrorResult().getStatusCode());
            assertEquals(3, held.size());
        } finally {
            // Accepted sockets are closed here because closing the server socket does not close
            // them.
            for (Socket s : held) s.close();
        }
    }

    @Test
    public void anErrorReplyThatIsNotJsonIsMalformed() {
        // With server app version v9 the user lookup gets an error reply that is not JSON, which
        // the client reports as status -1 and subcode 3.
        Ralrinex.setServerAppVersion("v9");
        RalrinexResult<RalrinexUser> result = new RalrinexUser().get("user-1");
        assertTrue(result.hasError());
        assertEquals(-1, result.getErrorResult().getStatusCode());
        assertEquals(3, result.getErrorResult().getSubcode());
        assertEquals("Malformed response", result.getErrorResult().getMessage());
    }
}
