/*
 * Thin static wrappers over private SharedPreferences files whose name is given on each call.
 * Every write opens an editor and ends with apply(), which updates memory at once and writes to
 * disk asynchronously. Reads return the given default when the key is absent.
 */
package com.dalvomex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the named shared preferences.
 */
public class PreferencesUtils {

    private static SharedPreferences prefs(Context context, String name) {
        // With MODE_PRIVATE, only this app can read the file.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String name, String key, String defValue) {
        return prefs(context, name).getString(key, defValue);
    }

    public static void putLong(Context context, String name, String key, long value) {
        prefs(context, name).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String name, String key, long defValue) {
        return prefs(context, name).getLong(key, defValue);
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        prefs(context, name).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String name, String key, boolean defValue) {
        return prefs(context, name).getBoolean(key, defValue);
    }

    public static void remove(Context context, String name, String key) {
        prefs(context, name).edit().remove(key).apply();
    }

    /**
     * Removes every key in the named file, not only the keys written through this class.
     */
    public static void clear(Context context, String name) {
        prefs(context, name).edit().clear().apply();
    }
}
