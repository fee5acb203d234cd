/*
 * Picks how the app receives push from the push type declared in the manifest, and makes sure the
 * current installation gets saved. The one exception is the GCM path, where GcmRegistrar.register
 * is called instead of saving. GCM is used only after checkPlayServices confirms that a Play
 * Services version is configured and that the device reports SUCCESS. checkMLPService checks the
 * manifest for MLPushService and a fixed set of permissions. Every method is static, and the class
 * keeps no state of its own.
 */
package com.dalvomex;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.ManifestInfo;

class PushRoute {
  private static final String TAG = "ML[PushCompat]";

  /**
   * "gcm" registers with GCM only when the Play Services check passes; otherwise it just saves the
   * installation. "mpns" saves the installation and then starts MLPushService. No type saves the
   * installation only. Any other value throws.
   */
  static void selectPushServer(Context context) {
    String pushType = ManifestInfo.getPushType(context);
    if ("gcm".equals(pushType)) {
      if (checkPlayServices(context)) {
        GcmRegistrar.register(context);
      } else {
        registerInstallation();
      }
    } else if ("mpns".equals(pushType)) {
      // The service subscribes with the installation, so it starts once the save has completed.
      MLInstallationManager.saveInBackground(MLInstallation.getCurrentInstallation(), new SaveCallback() {
        @Override
        public void done(MLException e) {
          // The service is started inside done without checking e, so it starts even when the save
          // reported an error.
          Intent startServiceIntent = new Intent(context, MLPushService.class);
          context.startService(startServiceIntent);
        }
      });
    } else if (pushType != null) {
      throw new IllegalArgumentException("Undefined push type.");
    } else {
      // No push type configured: only register the installation
      registerInstallation();
    }
  }

  /**
   * This is a fire-and-forget save with no callback, so its outcome is not reported back.
   */
  private static void registerInstallation() {
    MLInstallation installation = MLInstallation.getCurrentInstallation();
    MLInstallationManager.saveInBackground(installation);
  }

  private static boolean checkPlayServices(Context context) {
    // Without a Play Services version configured in the manifest, the availability API is never
    // consulted.
    if (!ManifestInfo.hasConfigGmsVersion(context)) {
      MLLog.i(TAG, "Play Services are not available.");
      return false;
    }
    try {
      int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
      if (resultCode == ConnectionResult.SUCCESS) {
        return true;
      } else {
        // A user-recoverable result only logs a hint; nothing is shown to the user, and the caller
        // falls back to a plain installation save.
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
          MLLog.i(TAG, "Please download Google Play Services APK.");
        } else {
          MLLog.i(TAG, "This device is not supported.");
        }
        return false;
      }
    } catch (Exception e) {
      // Any exception from the availability check is logged and treated as unavailable, which
      // falls through to false.
      MLLog.i(TAG, "This device is not supported.");
    }
    return false;
  }

  @SuppressWarnings("unused")
  private static boolean checkMLPService(Context context) {
    // Returns false as soon as MLPushService is missing from the manifest, before any permissions
    // are checked. Otherwise the result depends on the five listed permissions passing
    // ManifestInfo.hasPermissions.
    if (ManifestInfo.getServiceInfo(context, MLPushService.class) == null) {
      return false;
    }

    boolean hasAllPermissions = ManifestInfo.hasPermissions(context, new String[]{
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.VIBRATE",
            "android.permission.WAKE_LOCK",
            "android.permission.RECEIVE_BOOT_COMPLETED"});
    if (!hasAllPermissions) {
      return false;
    }

    String pkgName = context.getPackageName();
    Intent[] intents = new Intent[]{
        new Intent("android.intent.action.BOOT_COMPLETED")
            .setPackage(pkgName),
        new Intent("android.intent.action.USER_PRESENT")
            .setPackage(pkgName)
    };

    return true;
  }


}
