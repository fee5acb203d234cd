/*
 * An Android service that forwards its lifecycle to an MPNSPushJob held as a PushAdapter. The
 * static startService methods take a lock through MLPushBroadcastReceiver before starting the
 * service. onStartCommand releases that lock once the adapter has handled the command, so each
 * start stays covered until the work is dispatched.
 */
package com.dalvomex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 用于MaxLeap Push的服务.
 */
public class MLPushService extends Service {
    /**
     * 日志前缀
     */
    public static final String TAG = "ML[MLPushService]";

    private PushAdapter pushAdapter;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MLLog.d(TAG, "onCreate()");
        this.pushAdapter = new MPNSPushJob(this);
        this.pushAdapter.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MLLog.d(TAG, "onDestroy()");
        this.pushAdapter.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        MLLog.d(TAG, "onStartCommand()");
        int ret=this.pushAdapter.onStartCommand(intent, flags, startId);
        // The release comes after the adapter returns, pairing with the acquire in startService.
        MLPushBroadcastReceiver.tryToReleaseLock();
        return ret;
    }

    /**
     * 获取锁并启动push service。
     */
    public static void startService(Context context) {
        MLPushBroadcastReceiver.tryToAcquireLock(context);
        Intent serviceIntent = new Intent(context, MLPushService.class);
        context.startService(serviceIntent);
    }

    /**
     * Acquires the lock and starts the push service with the action of the given intent
     * (heartbeat, reconnect or "restartService"); MPNSPushJob.onStartCommand acts on it.
     */
    public static void startService(Context context, Intent intent) {
        MLPushBroadcastReceiver.tryToAcquireLock(context);
        Intent serviceIntent = new Intent(context, MLPushService.class);
        // Only the action is copied; extras and data on the given intent are not passed on.
        serviceIntent.setAction(intent.getAction());
        context.startService(serviceIntent);
    }

    /**
     * Stops the push service.
     */
    public static void stopService(Context context) {
        Intent serviceIntent = new Intent(context, MLPushService.class);
        context.stopService(serviceIntent);
    }
}
