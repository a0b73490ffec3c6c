/*
 * Covers push registration and delivery. registerCurrentDevice and its async form need the Google
 * Play Services package installed and a non-empty sender id, and they save the current device with
 * a token built from the package and the sender. An incoming push goes through the manifest
 * receiver, which starts GCMIntentService with a wake lock held. onHandleIntent maps each action
 * to an SDK broadcast and releases the lock.
 */
package com.ralrinex.org.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ralrinex.org.BackendTestCase;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.devices.RalrinexDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class GCMTest extends BackendTestCase {

    /**
     * Puts a package named com.google.android.gms into Robolectric's package manager, which is
     * enough for registration to go ahead in these tests.
     */
    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    @Test
    public void registersThisDeviceForPush() throws Exception {
        installPlayServices();
        assertTrue(RalrinexNotifications.registerCurrentDevice(app, "sender-1"));
        assertEquals("sender-1", Ralrinex.getSenderId());
        // Here the stored token reads gcm:<package>:<sender>, and the sender id is kept on
        // Ralrinex.
        assertEquals("gcm:com.ralrinex.org:sender-1", backend.devices().get(0).get("notificationToken").getAsString());

        Capture<RalrinexDevice> async = new Capture<>();
        RalrinexNotifications.registerCurrentDeviceAsync(app, "sender-2", async);
        assertEquals("gcm:com.ralrinex.org:sender-2", async.await().response.getContent().getNotificationToken());
        // Registering again with a new sender updates the same device record instead of adding a
        // second one.
        assertEquals(1, backend.devices().size());
    }

    @Test
    public void registrationFailsWithoutPlayServicesOrSender() throws Exception {
        // Without Play Services the sync call returns false, and the async call reports an error
        // whose message starts as shown.
        assertFalse(RalrinexNotifications.registerCurrentDevice(app, "sender-1"));
        Capture<RalrinexDevice> async = new Capture<>();
        RalrinexNotifications.registerCurrentDeviceAsync(app, "sender-1", async);
        assertTrue(async.await().error.getMessage().startsWith("Google Play Services is not available"));

        installPlayServices();
        // An empty sender is refused as well: false from the sync call, subcode 3 from the async
        // call, and no device saved.
        assertFalse(RalrinexNotifications.registerCurrentDevice(app, ""));
        Capture<RalrinexDevice> noSender = new Capture<>();
        RalrinexNotifications.registerCurrentDeviceAsync(app, "", noSender);
        assertEquals(3, noSender.await().error.getSubcode());
        assertTrue(backend.devices().isEmpty());
    }

    @Test
    public void aPushReachesTheAppThroughTheManifestReceiver() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        push.putExtra("message", "Hello");
        // Setting the package limits the broadcast to this app's receivers, and idling the main
        // looper delivers it.
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // The wake lock taken when the receiver starts the service is still held at this point. It
        // is released by onHandleIntent, as asserted below.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, started).create().get();
        service.onHandleIntent(started);
        // The last broadcast recorded is the one the service just sent.
        Intent message = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.ralrinex.org.GCMMessage", message.getAction());
        assertEquals("Hello", message.getStringExtra("message"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void otherActionsMapToTheirBroadcasts() {
        GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class).create().get();
        String[][] actions = {
            {"com.google.android.c2dm.intent.REGISTRATION", "com.ralrinex.org.GCMRegistered"},
            {"com.google.android.c2dm.intent.UNREGISTERED", "com.ralrinex.org.GCMUnregistered"},
            {"other", "com.ralrinex.org.GCMError"}};
        // REGISTRATION maps to GCMRegistered, UNREGISTERED to GCMUnregistered, and any other
        // action to GCMError.
        for (String[] action : actions) {
            service.onHandleIntent(new Intent(action[0]).setPackage("com.ralrinex.org").putExtra("k", "v"));
            Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
            assertEquals(action[1], sent.getAction());
        }
        // These intents never pass through the receiver, so no wake lock is ever created.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }
}
