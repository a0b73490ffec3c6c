/*
 * Drives BDSClientController against the ingest reached through the proxy of IngestTestCase,
 * checking when batches are posted and in what order, what survives a failed send, how session
 * events are limited, and how a second serializer shapes the JSON. A listener records every status
 * and every event added to the batch, and assertions read those lists, the ingest's posts and
 * internal storage.
 */
package com.evsatix.bdsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsatix.IngestTestCase;
import com.evsatix.bdsclient.controller.BDSClientController;
import com.evsatix.bdsclient.environments.BDSClientEnvironments;
import com.evsatix.bdsclient.events.BDSClientEvent;
import com.evsatix.bdsclient.events.EventsStatus;
import com.evsatix.bdsclient.events.InternalStorageController;
import com.google.gson.JsonObject;
import com.ralrinex.org.events.RalrinexEventSerializer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stubs.IngestStub;

public class BDSClientControllerTest extends IngestTestCase {

    private final List<EventsStatus> statuses = new ArrayList<>();
    private final List<BDSClientEvent> added = new ArrayList<>();

    private BDSClientController init(String password, int batchSize) {
        // The last argument is 0 here; the timed check below passes 50 instead.
        BDSClientController controller = BDSClientController.init(app, BDSClientEnvironments.INT, USER, password, batchSize, 0);
        controller.setEventsStatusChangeListener((status, event, message) -> {
            statuses.add(status);
            if (status == EventsStatus.EVENT_ADDED_TO_BATCH) added.add(event);
        });
        return controller;
    }

    private static String type(IngestStub.Post post, int index) {
        return post.events.get(index).getAsJsonObject().get("type").getAsString();
    }

    @Test
    public void sendsABatchOnceFullWithAuthAndHeaders() throws Exception {
        BDSClientController controller = init(PASSWORD, 3);
        controller.setCustomHeaders(Collections.singletonMap("X-Game", "chess"));
        // With batch size 3 the first two events stay queued and are also written to internal
        // storage.
        controller.generateCustomEvent("level_up", "u1", 0, new JSONObject().put("level", 2));
        controller.generatePurchaseEvent("u1", 5L, null);
        assertEquals(2, new InternalStorageController(controller).readStoredEvents().size());
        // The third fills the batch and starts the send.
        controller.generateConnectionErrorEvent("u1", 0, null);
        awaitOnMainLooper(() -> statuses.contains(EventsStatus.EVENTS_SENT_AND_SUCCESS));

        IngestStub.Post post = ingest.posts().get(0);
        assertEquals("chess", post.headers.getFirst("X-Game"));
        assertEquals(3, post.events.size());
        // Events are posted newest first: connection_error at 0, the purchase with timestamp 5 at
        // 1, level_up at 2.
        assertEquals("connection_error", type(post, 0));
        assertEquals("level_up", type(post, 2));
        JsonObject first = post.events.get(2).getAsJsonObject();
        // The USER passed as app id comes back as appId, and custom data sits under
        // payload.custom_data.
        assertEquals(USER, first.get("appId").getAsString());
        assertEquals(2, first.getAsJsonObject("payload").getAsJsonObject("custom_data").get("level").getAsInt());
        assertEquals(5L, post.events.get(1).getAsJsonObject().get("timestamp").getAsLong());
        // A successful send empties both the batch and its stored copy.
        assertEquals(0, controller.getBatchOperations().size());
        assertTrue(new InternalStorageController(controller).readStoredEvents().isEmpty());

        // Batch size 1 posts each event on its own.
        init(PASSWORD, 1).generateCustomEvent("alone", "u1", 0, null);
        assertEquals(2, ingest.awaitPosts(2).size());
        assertEquals(1, ingest.posts().get(1).events.size());

        // Batch size 10 with 50 as the last argument: after sleeping 60 ms, a single event goes
        // out alone as the third post.
        BDSClientController timed = BDSClientController.init(app, BDSClientEnvironments.INT, USER, PASSWORD, 10, 50);
        Thread.sleep(60);
        timed.generateCustomEvent("late", "u1", 0, null);
        assertEquals("late", type(ingest.awaitPosts(3).get(2), 0));
    }

    @Test
    public void keepsUnsentEventsAcrossControllersAndFailedSends() throws Exception {
        BDSClientController first = init("wrong", 10);
        // Null user ids are filled in, and the second controller's event gets the same one as this
        // one.
        BDSClientEvent kept = first.generateCustomEvent("kept", null, 0, null);
        // Two events in a batch of 10, yet a send is attempted; the wrong password makes it fail,
        // so nothing is recorded as posted.
        first.generateCustomEvent("end_session", null, 0, null);
        awaitOnMainLooper(() -> statuses.contains(EventsStatus.EVENTS_SENT_AND_ERROR));
        assertTrue(ingest.posts().isEmpty());

        BDSClientController second = init(PASSWORD, 10);
        BDSClientEvent next = second.generateCustomEvent("next", null, 0, null);
        assertEquals(kept.getUserId(), next.getUserId());
        awaitOnMainLooper(() -> statuses.contains(EventsStatus.EVENTS_SENT_AND_SUCCESS));
        IngestStub.Post post = ingest.posts().get(0);
        // The two failed events were kept and go out with the new one: three events, with the
        // oldest, kept, last.
        assertEquals(3, post.events.size());
        assertEquals("kept", type(post, 2));
    }

    @Test
    public void eventsAddedDuringASendWaitAndAreTrimmedToTheLimit() throws Exception {
        BDSClientController controller = init(PASSWORD, 2);
        // c, d and e are added after a and b fill the batch, and they wait in it, so the batch
        // ends up holding three, more than its size of 2.
        for (String type : new String[] {"a", "b", "c", "d", "e"}) {
            controller.generateCustomEvent(type, "u1", 0, null);
        }
        awaitOnMainLooper(() -> statuses.contains(EventsStatus.EVENTS_SENT_AND_SUCCESS));
        assertEquals(2, ingest.posts().get(0).events.size());
        assertEquals(3, controller.getBatchOperations().size());
        // Storage lists the waiting events newest first too, so c is at index 2.
        assertEquals("c", new InternalStorageController(controller).readStoredEvents().get(2).getType());

        // f makes four waiting; the post keeps only the newest two, f then e, and c and d are the
        // two reported discarded.
        controller.generateCustomEvent("f", "u1", 0, null);
        IngestStub.Post second = ingest.awaitPosts(2).get(1);
        assertEquals(2, second.events.size());
        assertEquals("f", type(second, 0));
        assertEquals("e", type(second, 1));
        assertEquals(2, Collections.frequency(statuses, EventsStatus.EVENT_DISCARDED));
    }

    @Test
    public void opensAndEndsTheSessionWithTheActivities() throws Exception {
        BDSClientController controller = init(PASSWORD, 10);
        controller.setEndSessionTimeout(1000);
        assertNotNull(controller.generateInitSessionEvent("u1", 0, null));
        // A second init while the session is open returns null and adds nothing.
        assertNull(controller.generateInitSessionEvent("u1", 0, null));
        controller.generateEndSessionEvent("u1", 0, 0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        controller.generateEndSessionEvent("u1", 0, 0, null);
        controller.generateInitSessionEvent("u1", 0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After two ends, a second init and two idle periods, the first init is still the only
        // event added.
        assertEquals(1, added.size());

        Thread.sleep(20);
        // The session has now lasted at least the 20 ms slept, and the end event records that as
        // its duration instead of the 0 passed in.
        controller.generateEndSessionEvent("u1", 0, 0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        BDSClientEvent end = added.get(1);
        assertEquals("end_session", end.getType());
        assertTrue(end.getSessionDuration() >= 20 && end.getSessionDuration() < 60000);
        IngestStub.Post post = ingest.awaitPosts(1).get(0);
        // The batch of 10 is posted with these two events, end first and init second.
        assertEquals("init_session", type(post, 1));
        assertEquals(end.getSessionDuration(), post.events.get(0).getAsJsonObject().getAsJsonObject("payload").get("session_duration").getAsLong());
        // Once the session has ended, a new one can open.
        assertNotNull(controller.generateInitSessionEvent("u1", 0, null));
    }

    @Test
    public void postsAndReadsBackTheRalrinexFormat() throws Exception {
        BDSClientController controller = init(PASSWORD, 1);
        RalrinexEventSerializer serializer = new RalrinexEventSerializer();
        // The Ralrinex serializer changes the posted shape: userId at top level and the data under
        // custom.
        controller.setEventSerializer(serializer);
        BDSClientEvent event = controller.generateCustomEvent("level_up", "u1", 7L, new JSONObject().put("level", 2));

        JsonObject posted = ingest.awaitPosts(1).get(0).events.get(0).getAsJsonObject();
        assertEquals("u1", posted.get("userId").getAsString());
        assertEquals(2, posted.getAsJsonObject("custom").getAsJsonObject("custom_data").get("level").getAsInt());
        assertTrue(posted.getAsJsonObject("custom").has("header"));

        // Serializing the same event and reading it back keeps its type, timestamp, custom data
        // and header.
        BDSClientEvent read = serializer.deserialize(serializer.serialize(Collections.singletonList(event))).get(0);
        assertEquals("level_up", read.getType());
        assertEquals(7L, read.getTimestamp());
        assertEquals(2, read.getCustomData().getInt("level"));
        assertEquals(event.getHeader().toString(), read.getHeader().toString());

        // With session control off, the end call returns its event at once, with the 42 passed in
        // as its duration.
        controller.setControlInitAndEndSessionEvents(false);
        BDSClientEvent end = controller.generateEndSessionEvent("u1", 42L, 8L, null);
        assertEquals(42L, serializer.deserialize(serializer.serialize(Collections.singletonList(end))).get(0).getSessionDuration());
    }
}
