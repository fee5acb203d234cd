/*
 * Gives every test class its own BackendServer and points the SDK at it through the
 * dalvomex.server system property. It also clears the user, installation and cloud config held in
 * memory. waitFor drives the Robolectric main looper while polling a condition.
 */
package com.dalvomex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvomex.standin.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.util.concurrent.Callable;

/**
 * Starts the stand-in backend before the example app (and so the SDK) starts, and waits for what the SDK does.
 */
public abstract class ServerTest {
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and url() reports the address actually bound.
        server = new BackendServer("example-app-id", "example-client-key").start(0);
        System.setProperty("dalvomex.server", server.url());
        // A test class is a new run of the app: what the SDK holds in memory from an earlier class goes.
        MLInstallation.resetCurrent();
        MLUser.clearCurrentUserFromMemory();
        MLCloudConfig.clearInMemory();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, or fails after 30 seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            // Idling the main looper on every pass lets callbacks posted to the main thread run.
            // The condition is rechecked about every 20 ms, and a timeout lists the requests the
            // server received.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out; the server saw " + server.requests);
            Thread.sleep(20);
        }
    }
}
