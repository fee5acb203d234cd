/*
 * Runs the push path end to end under Robolectric. startPush reinitializes the SDK with ml_push
 * set to mpns, collects the service start that initialization asked for, and drives MLPushService
 * through create and startCommand, which opens the long connection to the push node. The node
 * counts heartbeats and subscriptions per installation id, so tests wait on those counts instead
 * of on time. Alarms and receivers only record service starts: fire and nextStart collect them,
 * and each test passes the intent to the service with withIntent and startCommand. Notifications
 * are found by their title extra in the shadow NotificationManager.
 */
package com.dalvomex;

import static com.dalvomex.PushTest.metaData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.dalvomex.standin.BackendServer;
import com.dalvomex.standin.PushRoutes;
import com.dalvomex.standin.PushServer;
import com.dalvomex.utils.PreferencesUtils;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Push jobs 4-6 from the start with ml_push = mpns: MLPushService and its long connection to the stand-in push
 * node, the heartbeat and reconnect alarms, boot and connectivity changes, and the notifications shown and opened.
 * Robolectric plays the host: it records service starts, and the test hands them to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushConnectionTest extends ServerTest {
    /**
     * The action on the heartbeat alarm's saved intent; alarm(HEARTBEAT) finds the scheduled
     * heartbeat by this string.
     */
    private static final String HEARTBEAT = "com.dalvomex.push.intent.HEARTBEAT";
    /**
     * One node for the whole class: attached to the shared server before the first test and
     * stopped after the last.
     */
    private static PushServer node;
    private Application app;
    /**
     * The key under which the node counts heartbeats and subscriptions and to which messages are
     * sent.
     */
    private String installationId;
    /**
     * The level in force before each test, restored afterwards because every test raises it to
     * DEBUG.
     */
    private int logLevel;

    @BeforeClass
    public static void forgetInstallationOfOtherServers() {
        // Clears the cached current installation so one saved against another test class's server
        // is not reused.
        MLInstallation.resetCurrent();
        node = PushRoutes.pushServer(server);
    }

    @Before
    public void waitForStart() throws Exception {
        logLevel = DalvoMex.getLogLevel();
        DalvoMex.setLogLevel(Log.DEBUG);
        app = RuntimeEnvironment.getApplication();
        // Polls until PushTest.stored() is non-null, then reads the installation id the node is
        // addressed by.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PushTest.stored() != null;
            }
        });
        installationId = MLInstallation.getCurrentInstallationId();
        // The start's push service starts once its installation save has completed: let that come first.
        final boolean[] saved = new boolean[1];
        MLInstallationManager.saveInBackground(MLInstallation.getCurrentInstallation(), new SaveCallback() {
            public void done(com.dalvomex.exception.MLException e) {
                saved[0] = true;
            }
        });
        // The one-element array lets the anonymous callback set a flag that this lambda polls.
        waitFor(() -> saved[0]);
    }

    @After
    public void dropConnections() {
        // Closing every node connection after each test means the next test opens its own
        // connection before any heartbeat counts.
        node.closeConnections();
        DalvoMex.setLogLevel(logLevel);
    }

    @AfterClass
    public static void stopNode() {
        node.stop();
    }

    /** Starts the SDK again with ml_push = mpns and runs the push service it starts. */
    private ServiceController<MLPushService> startPush() throws Exception {
        // ml_push must be in the manifest meta-data before initialize reads it. Clearing recorded
        // starts first makes nextStart return the start this initialize asked for, not an older
        // one.
        metaData().putString("ml_push", "mpns");
        shadowOf(app).clearStartedServices();
        DalvoMex.initialize(app);
        // The service is built from the requested start intent. startCommand with start id 1 is
        // its first command; later commands in a test use higher ids.
        return Robolectric.buildService(MLPushService.class, nextStart()).create()
                .startCommand(0, 1);
    }

    private ServiceController<MLPushService> connect() throws Exception {
        // Reads the heartbeat count before starting so the wait only ends on a heartbeat from the
        // new connection.
        int before = node.heartbeats(installationId);
        ServiceController<MLPushService> service = startPush();
        waitForHeartbeatAbove(before);
        return service;
    }

    /** Waits until the node has had a heartbeat beyond the count given, on a subscribed connection. */
    private void waitForHeartbeatAbove(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both a higher count and a subscription are required, so a heartbeat from a
                // connection that is not yet subscribed does not end the wait.
                return node.heartbeats(installationId) > count && node.isSubscribed(installationId);
            }
        });
    }

    private static String message(String title, String alert, String uri) throws Exception {
        // org.json's putOpt skips a null value, so a message without a link has no uri key at all.
        return new JSONObject().put("title", title).put("alert", alert).putOpt("uri", uri).toString();
    }

    /**
     * Returns the only notification whose title extra equals title, or null. A second match fails
     * the test, which is how the restart test shows First was not shown again.
     */
    private Notification shown(String title) {
        Notification found = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                assertNull("shown once: " + title, found);
                found = n;
            }
        }
        return found;
    }

    private Callable<Boolean> isShown(final String... titles) {
        return new Callable<Boolean>() {
            public Boolean call() {
                for (String title : titles) {
                    if (shown(title) == null) return false;
                }
                return true;
            }
        };
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Alarms are matched by the action of the intent saved in their PendingIntent, and the
        // first match wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    /** Fires the alarm as the host does and returns the service start its receiver asked for. */
    private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Clearing recorded starts before sending makes nextStart return the start this alarm
        // caused.
        shadowOf(app).clearStartedServices();
        alarm.operation.send();
        return nextStart();
    }

    /** The next service start, once a receiver has asked for one. */
    private Intent nextStart() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedService() != null;
            }
        });
        // The peek in the poll leaves the start recorded; getNextStartedService then consumes it,
        // so a later wait sees only newer starts.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void messagesSentOfflineAndOnlineAreShownAndATapOpensTheirUri() throws Exception {
        // This message is sent before any connection exists, so it must be delivered once the
        // service connects, alongside the one sent afterwards.
        node.send(installationId, message("While away", "sent before the connection", null));
        connect();
        long mid = node.send(installationId, message("Offer", "Half price today", "http://127.0.0.1/offer"));
        waitFor(isShown("While away", "Offer"));
        Notification offer = shown("Offer");
        assertEquals("Half price today", offer.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The id node.send returned for the last message is the value the SDK stored under
        // preMaxPrivateMsgId.
        assertEquals(mid, PreferencesUtils.getLong(app, DalvoMex.getPreferencesName(), "preMaxPrivateMsgId", 0));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/offer"));
        // A browser activity is registered for the offer uri so that tapping the notification can
        // resolve an ACTION_VIEW intent.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        offer.contentIntent.send();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/offer", opened.getDataString());
        assertEquals("Offer", opened.getStringExtra("title"));
        // The tapped notification's activity start must carry FLAG_ACTIVITY_NEW_TASK, as the
        // assertion message says, because it starts from a receiver.
        assertTrue("started from a receiver", (opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aRestartDeliversOnlyMessagesAboveTheStoredId() throws Exception {
        ServiceController<MLPushService> service = connect();
        node.send(installationId, message("First", "one", null));
        waitFor(isShown("First"));
        int before = node.heartbeats(installationId);
        // withIntent swaps in a restartService intent for the next command, start id 2. The
        // reconnect must produce a newer heartbeat before Second is sent.
        service.withIntent(new Intent(app, MLPushService.class).setAction("restartService")).startCommand(0, 2);
        waitForHeartbeatAbove(before);
        node.send(installationId, message("Second", "two", null));
        waitFor(isShown("Second"));
        // shown fails on a duplicate title, so this check also proves the reconnect did not
        // deliver First again.
        assertNotNull("not shown twice", shown("First"));
    }

    @Test
    public void aNodeThatRefusesTheKeyEndsThePushWithoutAlarms() throws Exception {
        String objectId = MLInstallation.getCurrentInstallation().getObjectId();
        // Removing this installation's record from the server's _Installation table makes the node
        // refuse the connection. The test waits for the push job's log line starting with "Receive
        // error: 65533", and finally puts the record back so later tests still find it.
        JSONObject record = server.table("_Installation").remove(objectId);
        try {
            startPush();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ML[LPNSPushJob]")) {
                        if (item.msg.startsWith("Receive error: 65533")) return true;
                    }
                    return false;
                }
            });
        } finally {
            server.table("_Installation").put(objectId, record);
        }
        // After the refusal no alarm is scheduled and the installation is not subscribed.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(false, node.isSubscribed(installationId));
    }

    @Test
    public void theHeartbeatAlarmRepeatsAtTheManifestIntervalAndSendsAHeartbeat() throws Exception {
        // The manifest value 60000 must become the heartbeat alarm's repeat interval unchanged, on
        // an ELAPSED_REALTIME_WAKEUP alarm.
        metaData().putInt("ml_push_heartbeat", 60000);
        ServiceController<MLPushService> service = connect();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return alarm(HEARTBEAT) != null;
            }
        });
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(HEARTBEAT);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(60000, alarm.interval);
        // Firing the alarm yields a service start with the HEARTBEAT action, and handing it to the
        // service must produce a new heartbeat at the node.
        Intent command = fire(alarm);
        assertEquals(HEARTBEAT, command.getAction());
        int before = node.heartbeats(installationId);
        service.withIntent(command).startCommand(0, 2);
        waitForHeartbeatAbove(before);
    }

    @Test
    public void aFailedHeartbeatSchedulesAReconnectInFourSecondsThatConnectsAgain() throws Exception {
        ServiceController<MLPushService> service = connect();
        // With the connection closed, the next heartbeat fails. Each startCommand gives the
        // service another chance to notice, up to 100 tries 50 ms apart, until a reconnect alarm
        // exists.
        node.closeConnections();
        for (int i = 0; i < 100 && alarm(MLHeartBeatReceiver.PUSH_INTENT_RECONNECT) == null; i++) {
            service.startCommand(0, 2 + i);
            Thread.sleep(50);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(MLHeartBeatReceiver.PUSH_INTENT_RECONNECT);
        // The reconnect is scheduled exactly 4000 ms past the current elapsedRealtime.
        assertEquals(4000, alarm.triggerAtTime - SystemClock.elapsedRealtime());
        Intent command = fire(alarm);
        assertEquals(MLHeartBeatReceiver.PUSH_INTENT_RECONNECT, command.getAction());
        int before = node.heartbeats(installationId);
        // The fired reconnect intent is handed to the service as a command, and a new subscribed
        // heartbeat must follow.
        service.withIntent(command).startCommand(0, 200);
        waitForHeartbeatAbove(before);

        // The next failure schedules a reconnect again, after the first backoff once more.
        node.closeConnections();
        ShadowAlarmManager.ScheduledAlarm again = alarm;
        // A plain service intent replaces the reconnect action, so the repeated commands below are
        // ordinary starts.
        service.withIntent(new Intent(app, MLPushService.class));
        // Loops until alarm() returns a different alarm object from the first, showing that a new
        // reconnect was scheduled, and again 4000 ms ahead.
        for (int i = 0; i < 100 && (again = alarm(MLHeartBeatReceiver.PUSH_INTENT_RECONNECT)) == alarm; i++) {
            service.startCommand(0, 300 + i);
            Thread.sleep(50);
        }
        assertNotSame(alarm, again);
        assertEquals(4000, again.triggerAtTime - SystemClock.elapsedRealtime());
    }

    @Test
    public void bootStartsThePushAndConnectivityRestartsOrStopsIt() throws Exception {
        shadowOf(app).clearStartedServices();
        // BOOT_COMPLETED must make a receiver start MLPushService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = nextStart();
        assertEquals(MLPushService.class.getName(), started.getComponent().getClassName());

        // With Robolectric's default active network, a connectivity change asks for a
        // restartService start and a heartbeat alarm is scheduled.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("restartService", nextStart().getAction());
        assertNotNull(alarm(HEARTBEAT));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the change stops nothing and the heartbeat alarm stays in
        // place.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("no network info: left as it is", shadowOf(app).getNextStoppedService());
        assertNotNull(alarm(HEARTBEAT));

        // A DISCONNECTED wifi network instead stops MLPushService and cancels the heartbeat alarm.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(MLPushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(alarm(HEARTBEAT));
    }

    @Test
    public void aPushWithoutTitleOrJsonFallsBackToTheAppNameAndIcon() throws Exception {
        connect();
        // A plain-text payload has no title, so the notification takes the application's label and
        // icon and has no text.
        node.send(installationId, "just text");
        waitFor(isShown("DalvoMex Example"));
        Notification plain = shown("DalvoMex Example");
        assertEquals(app.getApplicationInfo().icon, plain.icon);
        assertNull(plain.extras.getCharSequence(Notification.EXTRA_TEXT));
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        plain.contentIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("no uri and no activity: nothing opened", shadowOf(app).getNextStartedActivity());

        // Setting the notification_icon meta-data changes the icon of the next notification. The
        // broadcast goes straight to the push receiver with a title extra and skips the
        // connection.
        metaData().putInt("com.dalvomex.push.notification_icon", android.R.drawable.star_on);
        app.sendBroadcast(new Intent(MLPushBroadcastReceiver.PUSH_INTENT_RECEIVE).setPackage(app.getPackageName())
                .putExtra("title", "Starred"));
        waitFor(isShown("Starred"));
        assertEquals(android.R.drawable.star_on, shown("Starred").icon);
    }

    @Test
    public void aCampaignPushIsTrackedWhenShownAndWhenOpened() throws Exception {
        // The list is synchronized because the server thread adds bodies while the test thread
        // polls it.
        final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());
        // Every body posted to campaigns/logs is collected and answered with 200.
        server.route("campaigns/logs", new BackendServer.Route() {
            public BackendServer.Reply handle(String method, String path, Map<String, String> query, Object body,
                                              HttpExchange exchange) {
                logs.add((JSONObject) body);
                return new BackendServer.Reply(200, new JSONObject());
            }
        });
        DalvoMex.Options options = new DalvoMex.Options();
        options.marketingEnable = true;
        DalvoMex.initialize(app, options);
        app.sendBroadcast(new Intent(MLPushBroadcastReceiver.PUSH_INTENT_RECEIVE).setPackage(app.getPackageName())
                .putExtra("title", "Campaign").putExtra("campaignId", "camp1").putExtra("creative", "cr1"));
        // With marketingEnable on, showing a campaign push must log eventType "2" and tapping it
        // must log eventType "0", both for campaignId camp1.
        waitFor(logged(logs, "2"));
        shown("Campaign").contentIntent.send();
        waitFor(logged(logs, "0"));
    }

    private static Callable<Boolean> logged(final List<JSONObject> logs, final String eventType) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Scans a snapshot array so the server thread can add logs while the loop runs.
                for (JSONObject log : logs.toArray(new JSONObject[0])) {
                    if ("camp1".equals(log.optString("campaignId")) && eventType.equals(log.optString("eventType"))) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
