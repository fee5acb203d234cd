/*
 * Tests push setup and installation handling against this class's BackendServer. Each test puts
 * the push settings into the app's manifest meta-data, calls DalvoMex.initialize, and then polls
 * with waitFor until the expected effect shows. That effect is either a field in the server's
 * _Installation table or something recorded by the Robolectric shadows. The helpers stored and
 * storedHas find the server record by the current installation's objectId, so they see nothing
 * until the SDK has saved that installation once. The in-memory current installation is shared by
 * all tests, so every test first waits for its server record to exist.
 */
package com.dalvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.PreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Push jobs 1-3 from the start: the push type chosen by initialize (gcm, mpns, other; none is StartTest's), the device
 * installation saved and fetched, channels subscribed and unsubscribed.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTest {
    /**
     * Holds the level in force before waitForStart raises it, so restoreLogLevel can put it back
     * after each test.
     */
    private int logLevel;

    @BeforeClass
    public static void forgetInstallationOfOtherServers() {
        // The in-memory installation outlives a test class; this class's server has not seen it.
        MLInstallation.resetCurrent();
    }

    @Before
    public void waitForStart() throws Exception {
        logLevel = DalvoMex.getLogLevel();
        // Raised to DEBUG before any test calls initialize, because the GCM tests judge their
        // outcome by searching ShadowLog for ML[GcmRegistrar] messages.
        DalvoMex.setLogLevel(Log.DEBUG);
        // Each test starts only after the SDK's startup save has produced a server record. Tests
        // that read stored() straight away, such as
        // theInstallationIsSavedWithItsDeviceFieldsAndFetched, rely on this.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return stored() != null;
            }
        });
    }

    @After
    public void restoreLogLevel() {
        DalvoMex.setLogLevel(logLevel);
    }

    /**
     * Returns the package manager's own meta-data Bundle rather than a built copy, so the puts the
     * tests make here are what initialize reads afterwards.
     */
    static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    /** The server's record of the current installation, or null. */
    static JSONObject stored() {
        // A null objectId means the installation has not yet been saved, so the server table is
        // not consulted at all.
        String id = MLInstallation.getCurrentInstallation().getObjectId();
        return id == null ? null : server.table("_Installation").get(id);
    }

    /**
     * Both sides are compared as text via String.valueOf. The int 1 therefore matches a stored 1,
     * and a null value matches a missing key, because opt gives null and both become "null".
     */
    static Callable<Boolean> storedHas(final String key, final Object value) {
        return new Callable<Boolean>() {
            public Boolean call() {
                JSONObject record = stored();
                return record != null && String.valueOf(value).equals(String.valueOf(record.opt(key)));
            }
        };
    }

    /** True once the GCM registrar has logged the outcome of a registration with this token. */
    private static boolean registered(String token) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ML[GcmRegistrar]")) {
            // The trailing comma keeps one token from matching a longer one that starts the same
            // way: token "...:12" does not match a log line holding "registration ID=...:123,".
            if (item.msg.contains("registration ID=" + token + ",")) return true;
        }
        return false;
    }

    @Test
    public void gcmRegistersWithTheSenderIdAndSavesTheToken() throws Exception {
        // The three keys select GCM, give the Play services version and give the sender as
        // "id:123". The expected token and the stored hash use only the 123 after the prefix.
        metaData().putString("ml_push", "gcm");
        metaData().putInt("com.google.android.gms.version", 1);
        metaData().putString("com.dalvomex.push.gcm_sender_id", "id:123");
        DalvoMex.initialize(RuntimeEnvironment.getApplication());
        // The token expected by the test combines the app package com.dalvomex.example with sender
        // number 123.
        waitFor(storedHas("deviceToken", "gcm:com.dalvomex.example:123"));
        assertEquals("gcm", stored().getString("pushType"));
        // The registrar stores the hash of the sender number under gcm_senderId, and the next test
        // depends on this value to recognise a sender that is already registered. It is checked by
        // polling because the write may land after the token is saved.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Md5.encode("123").equals(PreferencesUtils.getString(DalvoMex.getApplicationContext(),
                        DalvoMex.getPreferencesName(), "gcm_senderId", null));
            }
        });
    }

    @Test
    public void gcmKeepsTheTokenForTheSameSenderAndRegistersAgainForAnother() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Seeds what an earlier registration for sender 123 would leave: a device token, the app
        // version, and the hashed sender in preferences. The first initialize can then treat 123
        // as already registered.
        MLInstallation.getCurrentInstallation().setDeviceToken("kept-token");
        PreferencesUtils.putString(app, DalvoMex.getPreferencesName(), "gcm_appVersion", "1.0");
        PreferencesUtils.putString(app, DalvoMex.getPreferencesName(), "gcm_senderId", Md5.encode("123"));
        metaData().putString("ml_push", "gcm");
        metaData().putInt("com.google.android.gms.version", 1);
        metaData().putString("com.dalvomex.push.gcm_sender_id", "id:123");
        DalvoMex.initialize(app);
        // Changing the sender and initializing again must start a fresh registration, whose token
        // replaces kept-token on the server.
        metaData().putString("com.dalvomex.push.gcm_sender_id", "id:456");
        DalvoMex.initialize(app);
        waitFor(storedHas("deviceToken", "gcm:com.dalvomex.example:456"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return registered("gcm:com.dalvomex.example:456");
            }
        });
        // Registrations run one after another, so one for sender 123 would have been logged first.
        assertFalse("the token of sender 123 is kept", registered("gcm:com.dalvomex.example:123"));
    }

    @Test
    public void gcmWithASenderIdLackingItsPrefixSavesNoToken() throws Exception {
        metaData().putString("ml_push", "gcm");
        metaData().putInt("com.google.android.gms.version", 1);
        // The bare "123" lacks the "id:" prefix, so the registrar logs that the sender is not set
        // up, and the token captured just before must survive unchanged.
        metaData().putString("com.dalvomex.push.gcm_sender_id", "123");
        String token = MLInstallation.getCurrentInstallation().getDeviceToken();
        DalvoMex.initialize(RuntimeEnvironment.getApplication());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ML[GcmRegistrar]")) {
                    if (item.msg.contains("The senderId is not set up.")) return true;
                }
                return false;
            }
        });
        assertEquals(token, MLInstallation.getCurrentInstallation().getDeviceToken());
    }

    @Test
    public void mpnsSavesTheInstallationAndThenStartsThePushService() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Drops services started by earlier initializations, so the peek below can only see one
        // started by this test.
        shadowOf(app).clearStartedServices();
        // A badge set before initialize is asserted on the server once the service has started,
        // which shows the installation was saved before MLPushService was launched.
        MLInstallation.getCurrentInstallation().put("badge", 1);
        metaData().putString("ml_push", "mpns");
        DalvoMex.initialize(app);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        assertEquals(1, stored().optInt("badge"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MLPushService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void anUnknownPushTypeIsRefused() {
        // "apns" is not a type initialize accepts. The exception is thrown synchronously, so no
        // waiting is involved.
        metaData().putString("ml_push", "apns");
        try {
            DalvoMex.initialize(RuntimeEnvironment.getApplication());
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Undefined push type.", expected.getMessage());
        }
    }

    @Test
    public void theInstallationIsSavedWithItsDeviceFieldsAndFetched() throws Exception {
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        // Not null here, because waitForStart waited for this record.
        JSONObject record = stored();
        assertEquals("android", record.getString("deviceType"));
        assertEquals(installation.getInstallationId(), record.getString("installationId"));
        // Grants the Wi-Fi permission and installs connection info with a known MAC, so the next
        // save has a changed mac field to send.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_WIFI_STATE");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf(wifi).setConnectionInfo(info);
        final AtomicReference<Object> saved = new AtomicReference<Object>();
        MLInstallationManager.saveInBackground(installation, new SaveCallback() {
            public void done(MLException e) {
                // Records either the exception or the marker "saved", so waitFor stops on failure
                // as well as on success instead of running to its timeout.
                saved.set(e != null ? e : "saved");
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return saved.get() != null;
            }
        });
        assertEquals("a changed mac is sent", "0a:1b:2c:3d:4e:5f", stored().optString("mac"));
        // stored() hands back the server's own JSONObject, so this put changes the record that the
        // fetch below will read.
        stored().put("badge", 3);
        final AtomicReference<Object> done = new AtomicReference<Object>();
        MLInstallationManager.fetchInBackground(installation, new GetCallback<MLInstallation>() {
            public void done(MLInstallation object, MLException e) {
                done.set(e != null ? e : object);
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done.get() != null;
            }
        });
        // The fetch writes the server's fields into the same local installation object, so the
        // badge edited on the server (3) shows up here.
        assertEquals(3, ((Number) installation.get("badge")).intValue());
        try {
            // deviceType is refused by put with IllegalArgumentException, and the existing
            // "android" value must stay.
            installation.put("deviceType", "ios");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("android", installation.getString("deviceType"));
        }
    }

    @Test
    public void savingAnotherDevicesInstallationLeavesThisDevicesOwnAfterARestart() throws Exception {
        MLInstallation own = MLInstallation.getCurrentInstallation();
        // Creates the other device's record directly on the server, so it can be saved by objectId
        // without the SDK ever creating it.
        server.table("_Installation").put("other-device", new JSONObject().put("objectId", "other-device")
                .put("installationId", "other-id").put("deviceType", "android"));
        // Bound to the other record's id. It is a separate object from the current installation.
        MLInstallation other = MLObject.createWithoutData(MLInstallation.class, "other-device");
        other.put("badge", 1);
        own.put("badge", 2);
        // Saves the device's own installation first and the other one second, and requires each
        // save to report "saved" before the next begins.
        for (MLInstallation installation : new MLInstallation[] {own, other}) {
            final AtomicReference<Object> saved = new AtomicReference<Object>();
            MLInstallationManager.saveInBackground(installation, new SaveCallback() {
                public void done(MLException e) {
                    saved.set(e != null ? e : "saved");
                }
            });
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return saved.get() != null;
                }
            });
            assertEquals("saved", saved.get());
        }
        // After the reset the current installation is obtained again. It must still carry own's
        // objectId, which shows that saving other did not replace the device's own installation.
        MLInstallation.resetCurrent();
        assertEquals(own.getObjectId(), MLInstallation.getCurrentInstallation().getObjectId());
    }

    @Test
    public void tappingTheFirstOfTwoNotificationsOpensItsOwnMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String name : new String[] {"first", "second"}) {
            // For each message, a resolvable ACTION_VIEW target is registered. Then a push with a
            // title and that uri is broadcast to the app's receiver, and idling the main looper
            // lets the receiver post its notification.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://news/" + name));
            ResolveInfo reader = new ResolveInfo();
            reader.activityInfo = new ActivityInfo();
            reader.activityInfo.packageName = "com.example.reader";
            reader.activityInfo.name = "Reader";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, reader);
            app.sendBroadcast(new Intent(MLPushBroadcastReceiver.PUSH_INTENT_RECEIVE).setPackage(app.getPackageName())
                    .putExtra("title", name).putExtra("uri", view.getDataString()));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2); // the next push comes later: notification ids are the clock's milliseconds
        }
        // Two notifications remain only because the two pushes got different ids.
        assertEquals(2, shadowOf(manager).size());
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Fires the content intent of the notification titled "first" and of no other.
            if ("first".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) n.contentIntent.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The started activity carries the first message's uri, so each notification kept its own
        // intent instead of sharing the latest one.
        assertEquals("myapp://news/first", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aChannelIsSubscribedAndUnsubscribed() throws Exception {
        // Trace: subscribing news gives [news], and adding sports gives [news, sports]. Removing
        // news leaves [sports], and removing weather, which was never subscribed, still succeeds
        // and leaves [sports].
        save(true, "news");
        assertEquals(new JSONArray().put("news").toString(), stored().getJSONArray("channels").toString());
        save(true, "sports");
        save(false, "news");
        save(false, "weather");
        assertEquals(new JSONArray().put("sports").toString(), stored().getJSONArray("channels").toString());
    }

    /**
     * Runs one subscribe or unsubscribe, waits for its callback, and fails the test unless the
     * callback reported no error.
     */
    private void save(boolean subscribe, String channel) throws Exception {
        final AtomicReference<Object> done = new AtomicReference<Object>();
        SaveCallback callback = new SaveCallback() {
            public void done(MLException e) {
                done.set(e != null ? e : "saved");
            }
        };
        if (subscribe) {
            MLPushManager.subscribeInBackground(channel, callback);
        } else {
            MLPushManager.unsubscribeInBackground(channel, callback);
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done.get() != null;
            }
        });
        assertEquals("saved", done.get());
    }
}
