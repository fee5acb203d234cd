/*
 * Reads this app's own manifest through PackageManager, covering version name, label, icon,
 * meta-data entries and declared services, and also checks granted permissions. Each call queries
 * PackageManager again, and nothing is cached. A failed package or service lookup logs an error
 * and yields null. Callers turn that null into "", null, 0 or false. The meta-data readers depend
 * on the GET_META_DATA flag in the lookups, since without it the metaData bundle is not filled.
 */
package com.dalvomex.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.dalvomex.MLLog;

public final class ManifestInfo {

    private static final String TAG = "ManifestInfo";

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private ManifestInfo() {

    }

    public static String getAppVersion(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // An empty string means the package lookup failed; versionName itself is passed through as
        // stored.
        return packageInfo != null ? packageInfo.versionName : "";
    }

    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = getApplicationInfo(context);

        if (null == applicationInfo) {
            return null;
        }

        CharSequence name = packageManager.getApplicationLabel(applicationInfo);

        if (null == name) {
            return null;
        }

        return name.toString();
    }

    public static ApplicationInfo getApplicationInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // GET_META_DATA is what fills applicationInfo.metaData for getApplicationMetaData and
            // getPushHeartBeat.
            return packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            MLLog.e(TAG, "Unable to get the application info.");
        }
        return null;
    }

    public static Bundle getApplicationMetaData(Context context) {
        ApplicationInfo applicationInfo = getApplicationInfo(context);
        return applicationInfo != null ? applicationInfo.metaData : null;
    }

    public static int getApplicationIcon(Context context) {
        // Reads the Context's ApplicationInfo directly, without a PackageManager query or
        // meta-data, so it cannot hit NameNotFoundException.
        return context.getApplicationInfo().icon;
    }

    public static String getChannel(Context context) {
        String channel = "";
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null
                && packageInfo.applicationInfo != null
                && packageInfo.applicationInfo.metaData != null) {
            // getString gives null when the key is absent or not a string, and that value still
            // goes through MLUtils.toLowerCase; the empty default is kept only when package info
            // or meta-data is missing.
            channel = packageInfo.applicationInfo.metaData.getString("ml_channel");
            return MLUtils.toLowerCase(channel);
        }
        return channel;
    }

    public static String getPushType(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null
                && packageInfo.applicationInfo != null
                && packageInfo.applicationInfo.metaData != null) {
            // Null covers both a missing ml_push key and a failed lookup.
            return packageInfo.applicationInfo.metaData.getString("ml_push");
        }
        return null;
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // The requested flags fill applicationInfo.metaData, which getChannel, getPushType and
            // hasConfigGmsVersion read.
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            MLLog.e(TAG, "Unable to get the package info.");
        }
        return packageInfo;
    }

    public static ServiceInfo getServiceInfo(Context context, Class<? extends Service> clz) {
        PackageManager packageManager = context.getPackageManager();
        ServiceInfo serviceInfo = null;
        try {
            // The ComponentName pairs this package with clz, so the service must be declared in
            // this app's manifest, or the result is null.
            serviceInfo = packageManager.getServiceInfo(new ComponentName(context, clz), PackageManager.GET_CONFIGURATIONS | PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            MLLog.e(TAG, "Unable to get the service info.");
        }
        return serviceInfo;
    }

    public static boolean hasConfigGmsVersion(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null
                && packageInfo.applicationInfo != null
                && packageInfo.applicationInfo.metaData != null) {
            // getInt returns 0 for an absent or non-int key, so an explicit value of 0 also counts
            // as not configured.
            return packageInfo.applicationInfo.metaData.getInt("com.google.android.gms.version") != 0;
        }
        return false;
    }

    /**
     * The push heartbeat from meta-data "ml_push_heartbeat", in milliseconds. A number declared
     * in the manifest arrives as an Integer; a text value is parsed. 0 when it is absent or not a
     * number.
     */
    public static long getPushHeartBeat(Context context) {
        Bundle metaData = getApplicationMetaData(context);
        if (metaData == null) {
            return 0;
        }
        Object value = metaData.get("ml_push_heartbeat");
        // For example, a manifest value of 30000 arrives as Integer 30000 and becomes 30000L,
        // while the text "30s" fails to parse, is logged and gives 0.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                MLLog.e(TAG, "ml_push_heartbeat is not a number.");
            }
        }
        return 0;
    }

    public static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission checks the current IPC caller when there is one, and
        // otherwise this process.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when every listed permission is granted.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first permission that is denied; an empty array returns true.
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

}
