/*
 * Static helpers that read device, locale, network and screen facts from Build, Locale and the
 * system services. Network and Wi-Fi queries first check the needed permission through
 * hasPermissions. Without it they fall back to "unknown", false or null. The carrier name and
 * device id fall back to "", so callers get a non-null string for those.
 */
package com.dalvomex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Facts about the device, read from the Android framework.
 */
public class DeviceInfo {

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The operating system's name, as it is sent in the User-Agent and in analytics.
     */
    public static String getDeviceType() {
        return "android";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceMode() {
        return getDeviceModel();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getNational() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Language and country, such as "en_US".
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * "wifi", the mobile network's type name, or "unknown".
     */
    public static String getNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) return "unknown";
        // Wi-Fi is reported by name before any subtype is read. On other networks the subtype
        // name, such as "LTE", is preferred, and the type name is used when the subtype is null or
        // empty.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
        String subtype = info.getSubtypeName();
        return subtype == null || subtype.length() == 0 ? info.getTypeName() : subtype;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork(Context context) {
        // Without ACCESS_NETWORK_STATE the manager is never queried; the null result makes
        // getNetwork report "unknown" and isNetworkAvailable report false.
        if (!hasPermissions(context, new String[]{"android.permission.ACCESS_NETWORK_STATE"})) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static String getCarrier(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service or operator name gives "" instead of null.
        String name = manager == null ? null : manager.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    /**
     * The device's ANDROID_ID; "" when the device has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Width x height in pixels, such as "1080x1920".
     */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getMACAddress(Context context) {
        // Unlike the carrier and device id lookups, a missing ACCESS_WIFI_STATE permission, Wi-Fi
        // service or connection info gives null here, so callers must check for it.
        if (!hasPermissions(context, new String[]{"android.permission.ACCESS_WIFI_STATE"})) return null;
        // The Wi-Fi service is taken from the application context, not from the context passed in.
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    public static boolean isTabletDevice(Context context) {
        // The mask keeps only the size bits of screenLayout. LARGE and XLARGE compare at or above
        // SCREENLAYOUT_SIZE_LARGE and count as tablets, while SMALL and NORMAL do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // Every permission must be granted; the first refused one returns false, and an empty
        // array returns true.
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
