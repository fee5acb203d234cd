/*
 * Schedules two repeating wake-up alarms for the push connection, a heartbeat and a reconnect, and
 * handles their broadcasts. Each start method first looks up its PendingIntent with FLAG_NO_CREATE
 * to see whether an alarm is already registered, so calling it again leaves a running alarm alone.
 * The matching cancel method does nothing when no alarm exists. When either broadcast arrives,
 * onReceive hands the intent to MLPushService.startService. Both alarms use
 * PushMessageIds.heartbeatInterval as their first delay and their period.
 */
package com.dalvomex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dalvomex.sdk.PushMessageIds;

public class MLHeartBeatReceiver extends BroadcastReceiver {
    public static final String TAG = "ML[MLHeartBeatReceiver]";
    public static final String PUSH_INTENT_RECONNECT = "com.dalvomex.push.intent.RECONNECT";
    /**
     * Request codes keep the two PendingIntents apart: 1000 for the heartbeat and 1100 for the
     * reconnect.
     */
    public static final int HEARTBEAT_REQUEST_CODE = 1000;
    public static final int RECONNECT_REQUEST_CODE = HEARTBEAT_REQUEST_CODE + 100;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        MLLog.d(TAG, "Receive action " + intent.getAction());
        // Only the heartbeat and reconnect actions are forwarded. Any other action is logged and
        // ignored.
        if ("com.dalvomex.push.intent.HEARTBEAT".equals(intent.getAction())
                || PUSH_INTENT_RECONNECT.equals(intent.getAction())) {
            MLPushService.startService(context, intent);
        }
    }

    public static void restartHeartbeat(Context ctx) {
        Intent intent = new Intent("com.dalvomex.push.intent.HEARTBEAT");
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, which makes this a
        // lookup only. A match needs the same action and request code.
        boolean exists = (PendingIntent.getBroadcast(ctx, HEARTBEAT_REQUEST_CODE, intent,
                PendingIntent.FLAG_NO_CREATE) != null);
        if (!exists) {
            AlarmManager alarmMgr = (AlarmManager) ctx
                    .getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
                    HEARTBEAT_REQUEST_CODE,
                    intent,
                    0);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device. With an interval of 60000 ms the first broadcast comes 60 s from now and
            // then every 60 s after.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime()
                            + PushMessageIds.heartbeatInterval,
                    PushMessageIds.heartbeatInterval,
                    pendingIntent);
        }
    }

    public static void cancelHeartbeat(Context ctx) {
        Intent intent = new Intent("com.dalvomex.push.intent.HEARTBEAT");
        boolean exists = (PendingIntent.getBroadcast(ctx, HEARTBEAT_REQUEST_CODE, intent,
                PendingIntent.FLAG_NO_CREATE) != null);
        if (exists) {
            AlarmManager alarmMgr = (AlarmManager) ctx
                    .getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
                    HEARTBEAT_REQUEST_CODE,
                    intent,
                    0);
            alarmMgr.cancel(pendingIntent);
            // The PendingIntent itself is cancelled as well as the alarm. Otherwise the
            // FLAG_NO_CREATE lookup would still find it, and restartHeartbeat would think an alarm
            // was running and never schedule a new one.
            pendingIntent.cancel();
        }
    }

    public static void requestCommet(Context ctx) {
        Intent intent = new Intent(PUSH_INTENT_RECONNECT);
        boolean exists = (PendingIntent.getBroadcast(ctx, RECONNECT_REQUEST_CODE, intent,
                PendingIntent.FLAG_NO_CREATE) != null);
        if (!exists) {
            AlarmManager alarmMgr = (AlarmManager) ctx
                    .getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
                    RECONNECT_REQUEST_CODE,
                    intent,
                    0);
            // The reconnect alarm reuses the heartbeat interval for both its first delay and its
            // period.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime()
                            + PushMessageIds.heartbeatInterval,
                    PushMessageIds.heartbeatInterval,
                    pendingIntent);
        }
    }

    public static void cancelRequestCommet(Context ctx) {
        Intent intent = new Intent(PUSH_INTENT_RECONNECT);
        boolean exists = (PendingIntent.getBroadcast(ctx, RECONNECT_REQUEST_CODE, intent,
                PendingIntent.FLAG_NO_CREATE) != null);
        if (exists) {
            AlarmManager alarmMgr = (AlarmManager) ctx
                    .getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
                    RECONNECT_REQUEST_CODE,
                    intent,
                    0);
            alarmMgr.cancel(pendingIntent);
            // As in cancelHeartbeat, cancelling the PendingIntent lets a later requestCommet
            // schedule the alarm again.
            pendingIntent.cancel();
        }
    }

}
