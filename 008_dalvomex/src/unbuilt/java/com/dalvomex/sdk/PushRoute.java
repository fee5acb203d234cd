/*
 * Sets up push delivery according to the push type declared in the manifest. For "gcm", it starts
 * MLPushService when Play Services are usable and the manifest declares the service, permissions
 * and GCM receiver. For "lpns", it marks the installation for that push type, saves it in the
 * background and starts the service, after checking its own manifest entries. A null type only
 * saves the installation, while any other value throws IllegalArgumentException. When a manifest
 * check fails, it logs a warning and returns without saving anything.
 */
package com.dalvomex.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalvomex.GcmBroadcastReceiver;
import com.dalvomex.MLBootReceiver;
import com.dalvomex.MLHeartBeatReceiver;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLInstallationManager;
import com.dalvomex.MLLog;
import com.dalvomex.MLPushService;
import com.dalvomex.utils.ManifestInfo;

public class PushRoute {

    public static void route(Context context) {

        String pushType = ManifestInfo.getPushType(context);

        if ("gcm".equals(pushType)) {

            // Without Play Services, the installation is still saved but no push service is
            // started.
            if (!isPlayServicesAvailable(context)) {
                saveInstallation();
                return;
            }

            // Unlike the Play Services case, an invalid manifest returns without saving the
            // installation.
            if ( !isGcmManifestValid(context) ) {
                MLLog.w("ML[PushRoute]", ManifestInfo.getGcmManifestMessage());
                return;
            }

            MLPushService.startService(context);

            return;
        }

        if ("lpns".equals(pushType)) {

            if ( !isLpnsManifestValid(context) ) {
                MLLog.w("ML[PushRoute]", ManifestInfo.getLpnsManifestMessage());
                return;
            }

            // useLpnsPush runs before the save, so the saved record carries the lpns choice.
            MLInstallation installation = MLInstallation.getCurrentInstallation();
            installation.useLpnsPush();
            MLInstallationManager.saveInBackground(installation);

            MLPushService.startService(context);

            return;
        }

        // Only null falls through to a plain save; an unrecognized string is rejected.
        if (null != pushType) {
            throw new IllegalArgumentException("Current sanctified push type (" + pushType + ") is not supported.");
        }

        saveInstallation();
    }

    private static void saveInstallation(){

        MLInstallation installation = MLInstallation.getCurrentInstallation();

        MLInstallationManager.saveInBackground(installation);
    }

    private static boolean isPlayServicesAvailable(Context context){

        // Without the Play Services version entry in the manifest, GooglePlayServicesUtil is never
        // called.
        if (!ManifestInfo.hasConfigGmsVersion(context)) {
            MLLog.i("ML[PushRoute]", "Play Services are not available.");
            return false;
        }

        // Any exception from the Play Services lookup is treated like an unsupported device. A
        // user-recoverable status only logs a hint, and the method still returns false.
        try {
            int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (statusCode == ConnectionResult.SUCCESS) {
                return true;
            } else if (GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
                MLLog.i("ML[PushRoute]", "Please download Google Play Services APK.");
            } else {
                MLLog.i("ML[PushRoute]", "This device is not supported.");
            }
        } catch (Exception e) {
            MLLog.i("ML[PushRoute]", "This device is not supported.");
        }

        return false;
    }

    private static boolean isGcmManifestValid(Context context){

        if (!ManifestInfo.isServiceDeclared(context, MLPushService.class)) {
            return false;
        }

        String packageName = context.getPackageName();
        // The last permission is built from the package name; for example, "com.example.app" gives
        // "com.example.app.permission.C2D_MESSAGE".
        String[] permissions = {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK,
                "com.google.android.c2dm.permission.RECEIVE",
                Manifest.permission.GET_ACCOUNTS,
                packageName + ".permission.C2D_MESSAGE"
        };

        if (!ManifestInfo.hasPermissions(context, permissions)) {
            return false;
        }

        // The RECEIVE and REGISTRATION intents, both limited to this package, are passed to
        // isReceiverDeclared for GcmBroadcastReceiver.
        Intent[] allAction = {
                new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(packageName),
                new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(packageName)
        };

        return ManifestInfo.isReceiverDeclared(
                context, GcmBroadcastReceiver.class, null, allAction
        );
    }

    private static boolean isLpnsManifestValid(Context context){

        if (!ManifestInfo.isServiceDeclared(context, MLPushService.class)) {
            return false;
        }

        // lpns requires RECEIVE_BOOT_COMPLETED in place of the GCM-specific permissions.
        String[] permissions = {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.RECEIVE_BOOT_COMPLETED
        };
        if (!ManifestInfo.hasPermissions(context, permissions)) {
            return false;
        }

        String packageName = context.getPackageName();

        Intent[] networkActions = {
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(packageName),
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(packageName)
        };
        // Both receiver checks run before the results are combined, and the method is true only
        // when both succeed.
        boolean isNetworkDeclared = ManifestInfo.isReceiverDeclared(
                context, MLBootReceiver.class, null, networkActions
        );

        Intent[] heartbeatActions = {
                new Intent("com.dalvomex.push.intent.HEARTBEAT").setPackage(packageName),
                new Intent("com.dalvomex.push.intent.RECONNECT").setPackage(packageName)
        };
        boolean isHeartbeatDeclared = ManifestInfo.isReceiverDeclared(
                context, MLHeartBeatReceiver.class, null, heartbeatActions
        );

        return isNetworkDeclared && isHeartbeatDeclared;
    }
}
