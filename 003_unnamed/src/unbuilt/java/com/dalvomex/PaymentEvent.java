/*
 * Queues payment JSON objects on disk and uploads them in batches whenever the analytics
 * dispatcher fires an event. Loading the class creates the disk cache and registers one listener
 * instance with DalvoMex.analyticsDispatcher. savePaymentDto stores an object as a cache entry,
 * and onEvent reads up to 50 cached files, posts them as one array, and removes the files
 * according to the result.
 */
package com.dalvomex;

import android.os.Handler;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.EventListener;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DiskCache;
import unnamed.JsonCallbackTask;
import unnamed.PaymentApi;
import unnamed.RequestTask2;

public class PaymentEvent implements EventListener {
    private final static String TAG = "ML[PaymentEvent]";
    /**
     * Shared by the static methods and the single listener, and assigned once in the static block.
     */
    private static DiskCache cache;

    static {
        // Loading this class calls getDataSubdirectory, which throws unless DalvoMex.initialize has
        // already run. The size argument is 2 * 1024 * 1024 = 2,097,152.
        cache = new DiskCache(DalvoMex.getDataSubdirectory("PaymentCache"), 2 * 1024 * 1024, 500);
        PaymentEvent paymentEvent = new PaymentEvent();
        DalvoMex.analyticsDispatcher.addListener(paymentEvent);
    }

    /**
     * Private so that the static block creates the only listener.
     */
    private PaymentEvent() {
        // do nothing
    }

    @Override
    public void onEvent(Object args) {
        // Kept final so the callback removes exactly the files that were sent.
        final List<File> files = cache.getFiles(50);
        if (files == null || files.isEmpty()) {
            return;
        }
        final JSONArray jsonArray = toJsonArray(files);
        // Unreadable files are dropped from the cache and left out of the batch; nothing is sent
        // when no readable file remains.
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        final RequestTask2 t = PaymentApi.createPayment(jsonArray);
        t.setHandler((Handler) null);
        JsonCallbackTask task = new JsonCallbackTask(new MLCallback() {

            void handleResult(JSONObject object, MLException e) {
                if (e == null) {
                    MLLog.d(TAG, "Complete sending payment analytics information.");
                    cache.remove(files);
                } else {
                    MLLog.d(TAG, "Unable to send payment analytics information.\n" + e.getMessage());
                    // Files stay for a later event only when the code is zero or less or exactly
                    // 100; code 400, for example, drops the batch.
                    if(e.getCode() > 0 && e.getCode() != 100) {
                        MLLog.d(TAG, "Unable to send payment analytics information because 400.");
                        cache.remove(files);
                    }
                }
            }

            @Override
            void internalDone(Object rst, MLException e) {
                handleResult((JSONObject) rst, e);
            }
        });
        task.setRequest(t);
        task.execute();

    }

    /**
     * Saves under the event name "PaymentDTO"; the created file is not returned to the caller.
     */
    static void savePaymentDto(JSONObject dto) {
        saveToCache("PaymentDTO", dto);
    }

    private static File saveToCache(String eventName, JSONObject dto) {
        IMLCache.Entry entry = createCacheEntry(eventName, dto);
        return cache.save(entry);
    }


    private static IMLCache.Entry createCacheEntry(String eventName, JSONObject dto) {

        // Tagged with the event name and the string "2.0"; the payload is the JSON text of dto.
        IMLCache.Entry entry = IMLCache.Entry.createEntry(eventName, "2.0");

        entry.data = dto.toString();
        return entry;
    }

    /**
     * Returns null only for a null or empty list; otherwise it returns an array that may be empty.
     */
    private static JSONArray toJsonArray(List<File> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (File file : files) {
            // A file that fails to parse is removed from the cache and skipped.
            JSONObject obj = FileHandles.absolute(file).tryReadJSONObject();
            if (obj == null) {
                cache.remove(Collections.singletonList(file));
                continue;
            }
            jsonArray.put(obj);
        }
        return jsonArray;
    }

    /**
     * Calling this loads the class, which creates the cache and registers the listener if that has
     * not happened yet.
     */
    public static DiskCache getCache() {
        return cache;
    }
}
