/*
 * LruCache of bitmaps whose capacity and entry sizes are both measured in bytes, so eviction
 * follows memory use rather than the number of entries.
 */
package com.dalvomex.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * A memory cache of bitmaps keyed by url or id, sized to an eighth of the memory the system gives
 * the app. Sizes are counted in bytes.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> {

    public LruBitmapCache(Context context) {
        super(getCacheSize(context));
    }

    private static int getCacheSize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager it assumes a 16 MB class, which gives 16*1024*1024/8 =
        // 2,097,152 bytes.
        int memoryClass = activityManager == null ? 16 : activityManager.getMemoryClass();
        // memoryClass is in megabytes
        return memoryClass * 1024 * 1024 / 8;
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Bytes per row times the number of rows; a 100x100 ARGB_8888 bitmap counts 400*100 =
        // 40,000.
        return value.getRowBytes() * value.getHeight();
    }
}
