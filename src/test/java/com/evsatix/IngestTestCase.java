package com.evsatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.IngestStub;

/**
 * Starts the stand-in ingest service and makes it the JVM's HTTP proxy, so that the clients' fixed
 * INT host reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class IngestTestCase {

    protected static final String USER = "app-user";
    protected static final String PASSWORD = "app-pass";
    protected IngestStub ingest;
    protected Application app;

    @Before
    public void startIngest() throws Exception {
        ingest = new IngestStub(USER, PASSWORD).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ingest.port()));
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
    }

    @After
    public void stopIngest() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        ingest.stop();
    }

    /** Runs the main looper until the condition holds, for a few seconds at most. */
    protected static void awaitOnMainLooper(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
