/*
 * Walks one device through save, replace, getAsync, delete and a final get against the backend. It
 * also checks that an id of only a space is refused before any request is made.
 */
package com.ralrinex.org.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.ralrinex.org.BackendTestCase;
import com.ralrinex.org.RalrinexResult;

import java.util.HashMap;

import org.junit.Test;

public class RalrinexDeviceTest extends BackendTestCase {

    @Test
    public void savesReplacesGetsAndDeletesADevice() throws Exception {
        RalrinexDevice device = new RalrinexDevice("push-token", true, null, null);
        RalrinexDevice saved = device.save(app).getResult();
        assertNotNull(saved.getId());
        // save adds Build.MODEL to the meta values under "model" and sets a creation time above
        // zero.
        assertEquals(Build.MODEL, saved.getMetaValues().get("model"));
        assertTrue(saved.getCreatedAt() > 0);

        HashMap<String, Object> custom = new HashMap<>();
        custom.put("color", "red");
        RalrinexDevice changed = new RalrinexDevice("new-token", false, custom, null);
        // replace is called on a new object with no id set, yet it returns the id of the device
        // saved above.
        assertEquals(saved.getId(), changed.replace(app).getResult().getId());

        Capture<RalrinexDevice> got = new Capture<>();
        new RalrinexDevice().getAsync(saved.getId(), got);
        RalrinexDevice read = got.await().response.getContent();
        assertEquals("new-token", read.getNotificationToken());
        assertEquals("red", read.getCustomValues().get("color"));
        // parseRestListResponse reads the custom object from each element of a JSON array.
        assertEquals("red", RalrinexDevice.parseRestListResponse("[{\"custom\":{\"color\":\"red\"}}]").get(0).getCustomValues().get("color"));

        assertEquals("OK", read.delete().getResult());
        // After delete, a get for the same id fails with 404.
        assertEquals(404, new RalrinexDevice().get(saved.getId()).getErrorResult().getStatusCode());
    }

    @Test
    public void refusesAnInvalidIdWithoutARequest() {
        // A blank id is rejected locally with subcode 3 and the message shown.
        RalrinexResult<RalrinexDevice> result = new RalrinexDevice().get(" ");
        assertEquals(3, result.getErrorResult().getSubcode());
        assertEquals("A valid id is required.", result.getErrorResult().getMessage());
    }
}
