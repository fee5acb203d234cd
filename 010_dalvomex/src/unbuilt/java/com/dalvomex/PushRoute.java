/*
 * Chooses how the device registers for push messages, based on the push type read from the
 * manifest. For "gcm" it registers with GCM only if Play Services are usable, and otherwise just
 * saves the installation. For "mpns" it saves the installation and starts MLPushService. With no
 * push type it only saves the installation. checkPlayServices turns every failure into false, so a
 * device without Play Services falls back to saving the installation instead of failing.
 */
package com.dalvomex;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.ManifestInfo;

class PushRoute {
    private static final String TAG = "ML[PushCompat]";

    /**
     * The value comparison is case-sensitive. An unknown non-null push type throws, and the
     * exception propagates out of DalvoMex.initialize.
     */
    static void selectPushServer(Context context) {
        // A null result means no push type is configured and leads to the final branch; any other
        // value has to match one of the literals exactly.
        String pushType = ManifestInfo.getPushType(context);
        if ("gcm".equals(pushType)) {
            // When GCM cannot be used, the installation is still saved, so the device is recorded
            // on every path.
            if (checkPlayServices(context)) {
                GcmRegistrar.register(context);
            } else {
                registerInstallation();
            }
        } else if ("mpns".equals(pushType)) {
            // The installation save is queued before the push service is started.
            registerInstallation();
            Intent intent = new Intent(context, MLPushService.class);
            context.startService(intent);
        } else if (null != pushType) {
            throw new IllegalArgumentException("Undefined push type.");
        } else {
            // no push type configured: only register the installation
            registerInstallation();
        }
    }

    /**
     * Fetches the current installation and saves it in the background. Every branch except a
     * successful GCM check ends here.
     */
    private static void registerInstallation() {
        MLInstallation installation = MLInstallation.getCurrentInstallation();
        MLInstallationManager.saveInBackground(installation);
    }

    private static boolean checkPlayServices(Context context) {
        // Without the Play Services version entry in the manifest, the Play Services library is
        // never queried.
        if (!ManifestInfo.hasConfigGmsVersion(context)) {
            MLLog.i(TAG, "Play Services are not available.");
            return false;
        }
        // Any exception from the availability check is logged as an unsupported device and ends in
        // false, so initialization continues without GCM.
        try {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            }
            // A user-recoverable result, such as a missing or outdated Play Services app, is only
            // logged. No dialog is shown and the method still returns false.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                MLLog.i(TAG, "Please download Google Play Services APK.");
            } else {
                MLLog.i(TAG, "This device is not supported.");
            }
        } catch (Exception e) {
            MLLog.i(TAG, "This device is not supported.");
        }
        return false;
    }

    private static boolean checkMLPService(Context context) {
        if (ManifestInfo.getServiceInfo(context, MLPushService.class) == null) {
            return false;
        }
        String[] premissions = new String[] { android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.VIBRATE,
                android.Manifest.permission.WAKE_LOCK, android.Manifest.permission.RECEIVE_BOOT_COMPLETED, };
        if (!DeviceInfo.hasPermissions(context, premissions)) {
            return false;
        }
        String packageName = context.getPackageName();
        Intent[] mustReceives = new Intent[] { new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(packageName),
                new Intent(Intent.ACTION_USER_PRESENT).setPackage(packageName), };
        return true;
    }
}
