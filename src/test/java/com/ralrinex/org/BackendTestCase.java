/*
 * Base for SDK tests. Each test gets a fresh backend on a local port, and the SDK's static
 * settings are reset before it runs, so no test sees what an earlier one changed. Capture collects
 * one listener callback and lets a test wait for it.
 */
package com.ralrinex.org;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStub;

/**
 * Starts the stand-in backend and points the SDK at it, as an app would with a custom endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    protected static final String APP_ID = "app-1";
    protected BackendStub backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub(APP_ID).start();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        // Initialize needs an environment; the custom one set next replaces it with the backend's
        // URL.
        Ralrinex.initialize(app, APP_ID, Ralrinex.KEnvironment.PRE);
        Ralrinex.setCustomEnvironment(backend.url());
        // Tests change these settings, and as statics they would otherwise carry over into the
        // next test.
        Ralrinex.setServerAppVersion(null);
        Ralrinex.removeUserSession();
        Ralrinex.setUserId(null);
        Ralrinex.setRetryIntervals(new long[] {2000, 5000});
        Ralrinex.setSocketTimeout(15000);
        KRestClient.stopQueuingRequests();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Listener that keeps what it is told; await runs the main looper until it is told. */
    public static class Capture<T> implements RalrinexListener<T> {
        /**
         * Volatile, so that values written by the callback are seen by the polling loop in await.
         */
        public volatile RalrinexResponse<T> response;
        public volatile RalrinexError error;

        @Override
        public void onComplete(RalrinexResponse<T> response) {
            this.response = response;
        }

        @Override
        public void onError(RalrinexError error) {
            this.error = error;
        }

        public Capture<T> await() throws InterruptedException {
            // Idling the main looper runs the posted tasks that deliver the callbacks; after 10 s
            // it returns with both fields still null.
            long end = System.currentTimeMillis() + 10000;
            while (response == null && error == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return this;
        }
    }
}
