/*
 * Registers a user through Facebook, opens a session and saves a device, then pushes to that user
 * by id with send and sendAsync. It checks the token, message and custom data the backend recorded
 * for each push.
 */
package com.ralrinex.org.notifications;

import static org.junit.Assert.assertEquals;

import com.ralrinex.org.BackendTestCase;
import com.ralrinex.org.devices.RalrinexDevice;
import com.ralrinex.org.users.RalrinexSession;
import com.ralrinex.org.users.RalrinexUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class RalrinexNotificationsTest extends BackendTestCase {

    @Test
    public void sendsAPushToTheDevicesOfUsers() throws Exception {
        RalrinexUser user = new RalrinexUser().registerByFacebook("fb-1", "t").getResult();
        // The session is opened before the device is saved, and a push addressed to the user's id
        // then reaches this device's token.
        RalrinexSession.openByFacebook("fb-1", "t");
        new RalrinexDevice("push-token", true, null, null).save(app);

        HashMap<String, Object> custom = new HashMap<>();
        custom.put("badge", 1);
        assertEquals("OK", RalrinexNotifications.send("Hello", new ArrayList<>(Arrays.asList(user.getId())),
                new RalrinexNotificationsOptions(), custom).getResult());
        Capture<String> async = new Capture<>();
        RalrinexNotifications.sendAsync("Again", new ArrayList<>(Arrays.asList(user.getId(), "nobody")), async);
        // "nobody" matches no device, so only one push is counted and the backend holds two pushes
        // in total.
        assertEquals("{\"sent\":1}", async.await().response.getContent());

        assertEquals(2, backend.pushes.size());
        assertEquals("push-token", backend.pushes.get(0).get("notificationToken").getAsString());
        assertEquals("Hello", backend.pushes.get(0).get("bodyMessage").getAsString());
        // The custom map given to send arrives under custom with badge 1.
        assertEquals(1, backend.pushes.get(0).getAsJsonObject("custom").get("badge").getAsInt());
    }
}
