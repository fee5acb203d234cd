/*
 * Starts the push service after device boot, and on connectivity changes either restarts the push
 * service and heartbeat or stops both, depending on the state of the active network.
 */
package com.dalvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The primary purpose of this class is to receive the intent and to process the
 * specified actions.
 * <p/>
 * The MLBootReceiver accepted received actions are:<br>
 *      {@link android.content.Intent#ACTION_BOOT_COMPLETED}<br>
 *      {@link android.net.ConnectivityManager#CONNECTIVITY_ACTION}
 *      
 * */
public class MLBootReceiver extends BroadcastReceiver {
    public static final String TAG = "ML[MLBootReceiver]";

    public void onReceive(Context context, Intent intent) {

        MLLog.i(TAG,
                "onReceive() action=" + intent.getAction());

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Boot Started Service
            MLPushService.startService(context);

        } else if (ConnectivityManager.CONNECTIVITY_ACTION
                .equals(intent.getAction())) {
            // getSystemService may return null here, in which case the broadcast is only logged
            // and nothing else happens.
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivity != null) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();

                // An available network restarts the service and the heartbeat; an unavailable one
                // stops both only when network info exists, so a null active network leaves them
                // running as they were.
                if (info != null && info.isAvailable()) {
                    MLLog.d(TAG,"Start service when connected.");
                    // The received intent is reused with its action rewritten to "restartService"
                    // before it is passed on to the service start call.
                    intent.setAction("restartService");
                    MLPushService.startService(context, intent);
                    // Open Service Successful Opening Heart Beat
                    MLHeartBeatReceiver.restartHeartbeat(context);
                } else {
                    if (info != null) {
                        MLLog.d(
                                TAG,
                                "Stop service when disconnected.");
                        MLPushService.stopService(context);
                        MLHeartBeatReceiver.cancelHeartbeat(context);
                    }

                }
            }
        }
    }
}
