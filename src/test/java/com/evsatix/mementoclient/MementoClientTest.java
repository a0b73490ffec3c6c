/*
 * Runs MementoClient's static API against the ingest reached through IngestTestCase's proxy. It
 * checks that each event goes out in its own post, which user id and header each one carries, that
 * repeated session calls add nothing, and that an event refused once is posted again with the next
 * one.
 */
package com.evsatix.mementoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.evsatix.IngestTestCase;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stubs.IngestStub;

public class MementoClientTest extends IngestTestCase {

    private static JsonObject event(IngestStub.Post post, int index) {
        return post.events.get(index).getAsJsonObject();
    }

    @Test
    public void sendsTheSessionAndItsEvents() throws Exception {
        MementoClient.setup(app, MementoClient.INT_ENVIRONMENT, USER, PASSWORD);
        MementoClient.setEndSessionTimeout(1000);
        MementoClient.sendStartSessionEvent();
        // The second start, with another user, adds nothing: the first post holds init_session and
        // only four posts arrive in all.
        MementoClient.sendStartSessionEvent("u2", null);
        assertEquals("init_session", event(ingest.awaitPosts(1).get(0), 0).get("type").getAsString());

        // With a null user id, the event carries the id that loadUserId returns.
        MementoClient.sendCustomEvent("level_up", null, new JSONObject().put("level", 2));
        ingest.awaitPosts(2);
        MementoClient.sendPurchaseEvent("buyer", null);
        ingest.awaitPosts(3);
        Thread.sleep(20);
        // Taking the network away makes the close event's header report connection type other, yet
        // the event is still posted.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MementoClient.sendCloseSessionEvent();
        MementoClient.sendCloseSessionEvent();
        // Running the main looper through the 1000 ms timeout lets the single close go out; the
        // repeated close adds no post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        List<IngestStub.Post> posts = ingest.awaitPosts(4);

        assertEquals(4, posts.size());
        JsonObject custom = event(posts.get(1), 0);
        assertEquals(USER, custom.get("appId").getAsString());
        assertEquals(MementoClient.loadUserId(), custom.get("userId").getAsString());
        assertEquals(2, custom.getAsJsonObject("payload").getAsJsonObject("custom_data").get("level").getAsInt());
        assertEquals("mobile", custom.getAsJsonObject("payload").getAsJsonObject("header").get("connection_type").getAsString());
        assertEquals("buyer", event(posts.get(2), 0).get("userId").getAsString());
        JsonObject close = event(posts.get(3), 0);
        assertEquals("end_session", close.get("type").getAsString());
        assertEquals(MementoClient.loadUserId(), close.get("userId").getAsString());
        long duration = close.getAsJsonObject("payload").get("session_duration").getAsLong();
        // The duration covers at least the 20 ms slept after the session opened.
        assertTrue(duration >= 20 && duration < 60000);
        JsonObject offline = close.getAsJsonObject("payload").getAsJsonObject("header");
        assertEquals("other", offline.get("connection_type").getAsString());
        assertTrue(offline.has("locale"));
    }

    @Test
    public void aFailedEventGoesAgainWithTheNext() throws Exception {
        MementoClient.setup(app, MementoClient.INT_ENVIRONMENT, USER, "wrong");
        MementoClient.sendCustomEvent("first", "u1", null);
        // Waits up to about 10 s until the ingest counts a refused request.
        for (int i = 0; i < 1000 && ingest.refused == 0; i++) Thread.sleep(10);
        assertTrue(ingest.posts().isEmpty());

        MementoClient.setup(app, MementoClient.INT_ENVIRONMENT, USER, PASSWORD);
        MementoClient.sendCustomEvent("second", "u1", null);
        IngestStub.Post post = ingest.awaitPosts(1).get(0);
        // The refused event was kept and goes out after the new one: second at 0, first at 1.
        assertEquals(2, post.events.size());
        assertEquals("second", event(post, 0).get("type").getAsString());
        assertEquals("first", event(post, 1).get("type").getAsString());
    }
}
