/*
 * Saves events one at a time and as a list, and sends session start, session close and purchase
 * events, reading back what the backend stored. Saved custom values are nested under
 * custom.custom_data, next to a custom.header that holds device fields such as model.
 * parseRestResponse, by contrast, reads a flat custom object into getCustomInfo.
 */
package com.ralrinex.org.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ralrinex.org.BackendTestCase;
import com.ralrinex.org.Ralrinex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class RalrinexEventTest extends BackendTestCase {

    @Test
    public void savesOneEventAndSeveral() {
        HashMap<String, Object> custom = new HashMap<>();
        custom.put("level", "2");
        assertEquals("OK", new RalrinexEvent("user-1", "level_up", 1000L, custom).save(app).getResult());
        JsonObject stored = backend.events.get(0);
        assertEquals("level_up", stored.get("type").getAsString());
        assertEquals("2", stored.getAsJsonObject("custom").getAsJsonObject("custom_data").get("level").getAsString());
        assertTrue(stored.getAsJsonObject("custom").getAsJsonObject("header").has("model"));
        RalrinexEvent parsed = new RalrinexEvent("user-1", "level_up", 1000L, null);
        // The parsed response has no custom_data level, and its "level" replaces the value used to
        // build the event.
        parsed.parseRestResponse("{\"custom\":{\"level\":\"3\"}}");
        assertEquals("3", parsed.getCustomInfo().get("level"));

        ArrayList<RalrinexEvent> several = new ArrayList<>(Arrays.asList(
                new RalrinexEvent("user-1", "a", 1L, null), new RalrinexEvent("user-2", "b", 2L, null)));
        // Both events go in one call, and the returned text contains the stored event of type "b".
        // The store now holds one single save plus two list saves.
        assertTrue(RalrinexEvent.saveMultiple(app, several).getResult().contains("\"type\":\"b\""));
        assertEquals(3, backend.events.size());
    }

    @Test
    public void sendsSessionAndPurchaseEvents() throws Exception {
        // This user id ends up as userId on the close-session event.
        Ralrinex.setUserId("user-7");
        assertEquals("OK", RalrinexEvent.sendStartSessionEvent(app).getResult());
        // The 50 ms pause between start and close sets the lower bound of session_duration, which
        // is checked below against an upper bound of one minute.
        Thread.sleep(50);
        Capture<String> closed = new Capture<>();
        RalrinexEvent.sendCloseSessionEventAsync(app, null, new JSONObject().put("screen", "end"), closed);
        assertEquals("OK", closed.await().response.getContent());
        assertEquals("OK", RalrinexEvent.sendPurchaseEvent(app, "buyer", new JSONObject().put("sku", "gem")).getResult());

        assertEquals("init_session", backend.events.get(0).get("type").getAsString());
        JsonObject close = backend.events.get(1);
        assertEquals("end_session", close.get("type").getAsString());
        assertEquals("user-7", close.get("userId").getAsString());
        long duration = close.getAsJsonObject("custom").get("session_duration").getAsLong();
        assertTrue(duration >= 50 && duration < 60000);
        // Purchase data is stored under custom.custom_data, the same place as a plain save.
        assertEquals("gem", backend.events.get(2).getAsJsonObject("custom").getAsJsonObject("custom_data").get("sku").getAsString());
    }
}
