/*
 * Assorted static helpers: null-tolerant string and equality checks, UTC ISO-8601 date conversion,
 * MIME lookup, a JSON-to-Bundle copy, and a Volley ImageLoader backed by an LruBitmapCache. Most
 * of them accept null and return null or a default instead of throwing.
 */
package com.dalvomex.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Small helpers shared by the SDK.
 */
public class MLUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    public enum Separator {
        WAVE("~"), COMMA(",");

        private final String value;

        Separator(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static boolean isNotNullAndNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String toLowerCase(String s) {
        // Locale.US keeps lower-casing the same whatever the device locale is, for example
        // avoiding the Turkish dotless i.
        return s == null ? null : s.toLowerCase(Locale.US);
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
     * literal 'Z' is only correct because the zone is forced to UTC.
     */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Formats a date as the server's ISO form, in UTC.
     */
    public static String dateToString(Date date) {
        return date == null ? null : dateFormat().format(date);
    }

    /**
     * Parses the server's ISO form; null when it cannot be read.
     */
    public static Date stringToDate(String s) {
        if (s == null) return null;
        try {
            return dateFormat().parse(s);
        } catch (ParseException e) {
            // DateFormat.parse(String) ignores any text after a valid date, so only input that
            // fails at its start gives null.
            return null;
        }
    }

    /**
     * An explicit content type wins; else the file name's extension; else application/octet-stream.
     */
    public static String getMimeType(String fileName, String contentType) {
        String mime = contentType;
        // The extension is whatever follows the last dot: "a.tar.gz" looks up "gz", and a name
        // ending in a dot looks up "".
        if (TextUtils.isEmpty(mime) && fileName != null && fileName.lastIndexOf(".") != -1) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(fileName.lastIndexOf(".") + 1));
        }
        // The default covers both an extension that MimeTypeMap does not know (null) and a name
        // with no dot.
        return TextUtils.isEmpty(mime) ? DEFAULT_MIME_TYPE : mime;
    }

    public static String getString(JSONObject jsonObject) {
        return jsonObject == null ? null : jsonObject.toString();
    }

    /**
     * Puts every key of the object into a bundle as a string.
     */
    public static Bundle toBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        if (jsonObject == null) return bundle;
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns numbers, booleans and nested objects into their string form, so the
            // bundle is always flat.
            bundle.putString(key, jsonObject.optString(key));
        }
        return bundle;
    }

    /**
     * An image loader with a memory cache, for the activity's images.
     */
    public static ImageLoader getImageLoader(FragmentActivity activity) {
        // Each call builds a new cache and a new Volley request queue, so loaders from separate
        // calls share nothing.
        final LruBitmapCache cache = new LruBitmapCache(activity);
        return new ImageLoader(Volley.newRequestQueue(activity), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }
}
