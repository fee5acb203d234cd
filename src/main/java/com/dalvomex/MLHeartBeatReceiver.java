/*
 * Schedules alarm broadcasts and relays them to the push service. The heartbeat is a repeating
 * alarm every MPNSPushJob.HEARTBEAT_MILLI; reconnect is a single alarm fired after a given delay.
 * onReceive passes both kinds of intent on to MLPushService.startService. Each scheduling method
 * first probes with FLAG_NO_CREATE, so an alarm that is already pending is neither duplicated nor
 * reset.
 */
package com.dalvomex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class MLHeartBeatReceiver extends BroadcastReceiver {
    public static final String TAG = "ML[MLHeartBeatReceiver]";
    public static final String PUSH_INTENT_RECONNECT = "com.dalvomex.push.intent.RECONNECT";

    public static final int REQUEST_CODE = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        MLLog.d(TAG, "Receive action " + intent.getAction());
        // Other actions delivered to this receiver are only logged.
        if ("com.dalvomex.push.intent.HEARTBEAT".equals(intent.getAction()) || MLHeartBeatReceiver.PUSH_INTENT_RECONNECT.equals(intent.getAction())) {
            MLPushService.startService(context, intent);
        }
    }


    public static void restartHeartbeat(Context context) {
        Intent intent = new Intent("com.dalvomex.push.intent.HEARTBEAT");
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so an already
        // scheduled heartbeat keeps its original timing.
        PendingIntent exists = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);
        boolean isExist = (exists != null);
        if (!isExist) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent operation = PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                    0);
            // Uses elapsed time since boot, which wall-clock changes don't affect. The first beat
            // fires one full interval from now, and the WAKEUP type fires even while the device
            // sleeps.
            long triggerAtTime = SystemClock.elapsedRealtime() + MPNSPushJob.HEARTBEAT_MILLI;
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, MPNSPushJob.HEARTBEAT_MILLI, operation);
        }
    }

    public static void cancelHeartbeat(Context context) {
        Intent intent = new Intent("com.dalvomex.push.intent.HEARTBEAT");
        PendingIntent exists = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);
        boolean isExist = (exists != null);
        if (isExist) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent operation = PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                    0);
            alarmManager.cancel(operation);
            // Cancelling the PendingIntent as well as the alarm makes the FLAG_NO_CREATE probe
            // find nothing afterwards, so restartHeartbeat can schedule again.
            operation.cancel();
        }
    }

    public static void reconnect(Context context, long interval) {
        Intent intent = new Intent(MLHeartBeatReceiver.PUSH_INTENT_RECONNECT);
        // This intent shares REQUEST_CODE with the heartbeat but has a different action, so the
        // two PendingIntents are distinct. While a reconnect is pending, later calls are ignored,
        // even with a shorter interval.
        PendingIntent exists = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
        boolean isExist = (exists != null);
        if (!isExist) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent operation = PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                    PendingIntent.FLAG_ONE_SHOT);
            // For example, an interval of 5000 fires the reconnect five seconds of elapsed time
            // later, once.
            long triggerAtTime = SystemClock.elapsedRealtime() + interval;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, operation);
        }
    }
}
