// Stand-in for the Google Play services class com.google.android.gms.common.GooglePlayServicesUtil: called members only.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The availability check answers from the application's manifest: Play services count as present
 * when the meta-data "com.google.android.gms.version" is a non-zero integer, and as missing
 * otherwise. Nothing is looked up on the network.
 */
public final class GooglePlayServicesUtil {

    private static final String GMS_VERSION = "com.google.android.gms.version";

    // Result codes other than SUCCESS, as the callers receive them.
    private static final int SERVICE_MISSING = 1;
    private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    private static final int SERVICE_DISABLED = 3;
    private static final int SERVICE_INVALID = 9;

    private GooglePlayServicesUtil() {
    }

    /**
     * Unlike Play services, which inspects the Google Play services app installed on the device,
     * this never returns SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_INVALID;
        }
        if (metaData == null || metaData.getInt(GMS_VERSION) == 0) {
            return SERVICE_MISSING;
        }
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        switch (errorCode) {
            case SERVICE_MISSING:
            case SERVICE_VERSION_UPDATE_REQUIRED:
            case SERVICE_DISABLED:
            case SERVICE_INVALID:
                return true;
            default:
                return false;
        }
    }
}
