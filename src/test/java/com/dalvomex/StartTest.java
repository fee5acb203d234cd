/*
 * Checks the SDK's start against the test server: the example app's Application runs
 * DalvoMex.initialize from its manifest, and the tests wait for its background work to reach the
 * server. They poll with waitFor for the installation's objectId, the first-boot NewUser analytics
 * batch and the cached cloud config, and call settle to let background requests stop before
 * changing shared state. They also call each initialize overload, switch regions, and restart
 * under another app id against a second server to see local data wiped and a new installation
 * saved. Server URL overrides and the current installation are restored in finally blocks because
 * every test shares them.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dalvomex.standin.BackendServer;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The start: the example app's Application calls DalvoMex.initialize from its manifest, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends ServerTest {

    @BeforeClass
    public static void holdConfig() throws Exception {
        // Set before the app starts, so the config fetch made at start can return greeting=hello.
        server.cloudConfig.put("greeting", "hello");
    }

    @Test
    public void startSavesInstallationCountsFirstBootAndCachesCloudConfig() throws Exception {
        // The objectId is set once the server has saved the installation, so this waits for the
        // start's save.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MLInstallation.getCurrentInstallation().getObjectId() != null;
            }
        });
        JSONObject installation = server.table("_Installation").get(MLInstallation.getCurrentInstallation().getObjectId());
        assertEquals("android", installation.getString("deviceType"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Iterates over an array copy because batches may be added from a background
                // thread while this loop reads.
                for (JSONObject batch : server.analytics.toArray(new JSONObject[0])) {
                    if (batch.has("NewUser")) return true;
                }
                return false;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                MLCloudConfig config = MLCloudConfig.getCurrentCloudConfig();
                // Null until the cloud config was fetched and cached; the null default keeps a
                // missing key from matching.
                return config != null && "hello".equals(config.getString("greeting", null));
            }
        });
        // Prints what the start produced to the test log; nothing further is asserted.
        System.out.println("installation stored by the server: " + installation);
        System.out.println("first-boot batch received: " + server.analytics.get(0));
        System.out.println("cloud config fetched and cached: " + MLCloudConfig.getCurrentCloudConfig());
    }

    @Test
    public void everyInitializeFormStarts() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MLInstallation.getCurrentInstallation().getObjectId() != null;
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        DalvoMex.Options options = new DalvoMex.Options();
        // With Options left empty, initialize fills appId and clientKey from the manifest, as the
        // asserts show.
        DalvoMex.initialize(app, options);
        assertEquals("example-app-id", options.appId);
        assertEquals("example-client-key", options.clientKey);
        DalvoMex.initialize(app, "example-app-id", "example-client-key", "cn");
        assertEquals(DalvoMex.Constants.CN_SERVER_URL, DalvoMex.serverUrl);
        // "Us" selects the US server, so the region string is matched without regard to case.
        DalvoMex.initialize(app, "example-app-id", "example-client-key", "Us");
        assertEquals(DalvoMex.Constants.US_SERVER_URL, DalvoMex.serverUrl);
        // restApiUrl stays on the test server whatever the region, since the test's REST override
        // is in place.
        assertEquals(server.url() + "/2.0", DalvoMex.restApiUrl);

        // Without the hooks' server, the API URLs follow a region chosen after the start (nothing is sent there).
        settle(); // no background job of the starts above reads the URLs meanwhile
        // Saved so the finally block can put the overrides back for later tests.
        String rest = DalvoMex.restApiUrl, files = DalvoMex.fileApiUrl, analytics = DalvoMex.analyticsApiUrl;
        TestUtils.useRestServer(null);
        TestUtils.useFileServer(null);
        TestUtils.useAnalyticsServer(null);
        try {
            // US first, then CN, so the asserts show that the last call decides the URLs.
            DalvoMex.setServerUS();
            DalvoMex.setServerCN();
            assertEquals(DalvoMex.Constants.CN_SERVER_URL + "/" + DalvoMex.Constants.VERSION, DalvoMex.restApiUrl);
            assertEquals(DalvoMex.Constants.CN_FILE_SERVER_URL + "/" + DalvoMex.Constants.VERSION, DalvoMex.fileApiUrl);
            // The analytics URL is built from restApiUrl by appending /ana/at.
            assertEquals(DalvoMex.restApiUrl + "/ana/at", DalvoMex.analyticsApiUrl);
        } finally {
            TestUtils.useRestServer(rest);
            TestUtils.useFileServer(files);
            TestUtils.useAnalyticsServer(analytics);
        }
    }

    @Test
    public void anotherAppIdWipesTheLocalDataAndSavesANewInstallation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A file placed in the SDK directory to see whether a restart wipes it.
        FileHandle leftOver = FileHandles.absolute(DalvoMex.getSDKDir(), "leftOver");
        leftOver.tryWriteString("data of the first app");
        DalvoMex.Options options = new DalvoMex.Options();
        options.refreshConfigWhenAppCreated = false; // its fetch would load the installation again, in the background
        settle(); // the app's own start reads the installation in the background
        MLInstallation.resetCurrent(); // each start below is a new run of the app
        // Same app id as the running app, so the file must survive this start.
        DalvoMex.initialize(app, options);
        assertTrue(leftOver.exist());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MLInstallation.getCurrentInstallation().getObjectId() != null;
            }
        });
        String first = MLInstallation.getCurrentInstallationId();
        // A second server for the other app; the REST and analytics overrides point at it below.
        final BackendServer another = new BackendServer("another-app-id", "another-client-key").start(0);
        try {
            TestUtils.useRestServer(another.url() + "/2.0");
            TestUtils.useAnalyticsServer(another.url() + "/2.0/ana/at");
            settle();
            MLInstallation.resetCurrent();
            options.appId = "another-app-id";
            options.clientKey = "another-client-key";
            DalvoMex.initialize(app, options);
            // A changed app id clears the SDK directory and records the new id in the application
            // id file.
            assertTrue(!leftOver.exist());
            assertEquals("another-app-id", DalvoMex.getApplicationIdHandle().tryReadString());
            final JSONObject[] firstBoot = new JSONObject[1];
            // Keeps the last NewUser event seen, and also waits for the installation row to exist.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    for (JSONObject batch : another.analytics.toArray(new JSONObject[0])) {
                        if (batch.has("NewUser")) firstBoot[0] = batch.optJSONArray("NewUser").optJSONObject(0);
                    }
                    return firstBoot[0] != null && !another.table("_Installation").isEmpty();
                }
            });
            String stored = another.table("_Installation").values().iterator().next().getString("installationId");
            // After the wipe the installation id is new, and the first-boot event reports that
            // same id as appUserId.
            assertNotEquals(first, stored);
            assertEquals(stored, firstBoot[0].getString("appUserId"));
        } finally {
            another.stop();
            MLInstallation.resetCurrent(); // the next start is of example-app-id again
        }
    }

    /** Waits until the server has had no request for half a second, so no background job reads the installation. */
    private static void settle() throws Exception {
        // Loops until one 500 ms sleep passes with the request count unchanged; it has no time
        // limit if requests keep arriving.
        int seen;
        do {
            seen = server.requests.size();
            Thread.sleep(500);
        } while (seen != server.requests.size());
    }

    @Test
    public void aManifestWithoutAppIdIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Removes the app id from the manifest meta-data the package manager holds, so
        // initialize(app) finds none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.dalvomex.APPLICATION_ID");
        try {
            DalvoMex.initialize(app);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("com.dalvomex.APPLICATION_ID"));
        }
        // The log level set after the refused start reads back unchanged.
        DalvoMex.setLogLevel(DalvoMex.LOG_LEVEL_ERROR);
        assertEquals(DalvoMex.LOG_LEVEL_ERROR, DalvoMex.getLogLevel());
    }

    @Test
    public void unknownRegionIsRefused() {
        try {
            // "moon" matches no region, so initialize throws; only a non-null message is required.
            DalvoMex.initialize(RuntimeEnvironment.getApplication(), "example-app-id", "example-client-key", "moon");
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage() != null);
        }
    }
}
