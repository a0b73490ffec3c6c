/*
 * Drives RalrinexBatch. After start, SDK calls are queued and return null instead of a result.
 * request or requestAsync then sends the whole queue as one call, whose result is a JSON array
 * with one entry per queued call in queueing order. Each start begins a new queue. The second test
 * shows that reset drops queued calls and that sending an empty queue fails with "Requests buffer
 * was void".
 */
package com.ralrinex.org.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrinex.org.BackendTestCase;
import com.ralrinex.org.KRestClient;
import com.ralrinex.org.RalrinexResult;
import com.ralrinex.org.events.RalrinexEvent;
import com.ralrinex.org.timestamp.RalrinexTimestamp;

import org.json.JSONArray;
import org.junit.Test;

public class RalrinexBatchTest extends BackendTestCase {

    @Test
    public void queuesCallsAndSendsThemTogether() throws Exception {
        RalrinexBatch.start();
        // Inside a batch both calls return null, and the backend has not stored the event yet.
        assertNull(RalrinexTimestamp.getCurrentTime());
        assertNull(new RalrinexEvent("user-1", "queued", 1L, null).save(app));
        assertTrue(backend.events.isEmpty());

        JSONArray results = new JSONArray(RalrinexBatch.request().getResult());
        // Entry 0 is the queued timestamp call (status 200 with timeInMillisFrom1970), and entry 1
        // is the event save (status 201).
        assertEquals(200, results.getJSONObject(0).getInt("statusCode"));
        assertTrue(results.getJSONObject(0).getJSONObject("body").has("timeInMillisFrom1970"));
        assertEquals(201, results.getJSONObject(1).getInt("statusCode"));
        assertEquals("queued", backend.events.get(0).get("type").getAsString());

        RalrinexBatch.start();
        new RalrinexEvent("user-1", "second", 2L, null).save(app);
        Capture<String> async = new Capture<>();
        RalrinexBatch.requestAsync(async);
        assertEquals(200, async.await().response.getStatusCode());
        assertEquals("second", backend.events.get(1).get("type").getAsString());

        RalrinexBatch.start();
        new RalrinexEvent("user-1", "third", 3L, null).save(app);
        // A null callback is accepted. Nothing signals completion, so the loop pumps the main
        // looper for up to 1000 rounds of 10 ms, about ten seconds, until KRestClient's buffer
        // empties.
        RalrinexBatch.requestAsync(null);
        for (int i = 0; i < 1000 && !KRestClient.getRequestsBuffer().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Three events in total, one sent by each of the three batches.
        assertEquals(3, backend.events.size());
        assertTrue(KRestClient.getRequestsBuffer().isEmpty());
    }

    @Test
    public void aBatchWithNothingQueuedIsRefused() {
        RalrinexBatch.start();
        Capture<String> fresh = new Capture<>();
        RalrinexBatch.requestAsync(fresh);
        // A queue with nothing in it right after start is refused through the callback's error.
        assertEquals("Requests buffer was void", fresh.error.getMessage());

        RalrinexBatch.start();
        RalrinexTimestamp.getCurrentTime();
        // reset discards the queued timestamp call, so request sees an empty buffer and fails with
        // subcode 3.
        RalrinexBatch.reset();
        RalrinexResult<String> result = RalrinexBatch.request();
        assertEquals(3, result.getErrorResult().getSubcode());
        assertEquals("Requests buffer was void", result.getErrorResult().getMessage());
    }
}
