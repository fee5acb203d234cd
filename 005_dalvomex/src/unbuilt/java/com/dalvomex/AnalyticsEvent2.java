/*
 * Keeps a second, separate cache of custom event records and uploads them as a plain JSON array.
 * MLAnalytics2 writes records through onCustomEvent. onEvent takes a batch, keeps only files whose
 * names contain "customEvent", and sends them through CustomEventRequestFactory and UploadTask.
 * The upload callback follows the same rule as AnalyticsEvent: it removes the captured list on
 * success, or on an error code above 0 other than 100.
 */
package com.dalvomex;

import android.os.Handler;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.EventListener;
import com.dalvomex.sdk.DiskCache;
import com.dalvomex.sdk.UploadTask;
import com.dalvomex.sdk.CustomEventRequestFactory;
import com.dalvomex.sdk.Request;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsEvent2 implements EventListener {

    private static DiskCache customEventCache;

    static {
        customEventCache = new DiskCache(DalvoMex.getCacheDir("AnalyticsCache2"), 5242880, 500);
    }

    @Override
    public void onEvent(Object event) {
        // The callback removes exactly this captured list, so records saved during the upload are
        // judged with a later batch.
        final List<File> files = customEventCache.getFiles(50);
        if (files == null || files.isEmpty()) {
            // The same message is logged for a null list and for an empty one.
            MLLog.d("ML[AnalyticsEvent]", "files == null");
            return;
        }

        JSONArray requestObject = collectCustomEvents(files);
        // Null comes back only for the empty list already handled above, so every batch that gets
        // this far is sent.
        if (requestObject == null) {
            MLLog.d("ML[AnalyticsEvent]", "requestObject == null");
            return;
        }

        Request request = CustomEventRequestFactory.create(requestObject);
        request.setHandler((Handler) null);

        UploadTask task = new UploadTask(new MLCallback<JSONObject>() {

            @Override
            void internalDone(JSONObject response, MLException e) {
                // For example, code -1 or 100 keeps the batch for the next onEvent, while 500
                // deletes it unsent.
                if (e != null) {
                    MLLog.d("ML[AnalyticsEvent]", "Unable to send analytics2 information.\n" + e.getMessage());
                    // Keep the files for a later retry unless the server rejected them
                    if (e.getCode() <= 0 || e.getCode() == 100) {
                        return;
                    }
                    MLLog.d("ML[AnalyticsEvent]", "Unable to send analytics2 information because 400.");
                    customEventCache.removeFiles(files);
                    return;
                }
                MLLog.d("ML[AnalyticsEvent]", "Complete sending analytics2 information.");
                customEventCache.removeFiles(files);
            }
        });
        task.setRequest(request);
        task.execute();

    }

    /**
     * As in AnalyticsEvent, unreadable files are skipped rather than failing the batch. They are
     * still in the file list, so a successful upload deletes them too. Returns an empty array, not
     * null, when no customEvent file is readable.
     */
    private static JSONArray collectCustomEvents(List<File> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }
        JSONArray customEvents = new JSONArray();
        for (File file : files) {
            if (!file.exists()) {
                continue;
            }

            JSONObject json = FileHandles.absolute(file).tryReadJSONObject();
            if (json == null) {
                continue;
            }
            // Files without the customEvent tag are left out of the array, yet they are in the
            // captured list and are removed with it.
            if (file.getName().contains("customEvent")) {
                customEvents.put(json);
            }

        }
        return customEvents;
    }

    private static File saveEvent(final String fileName, final JSONObject entry) {
        IMLCache.Entry cacheEntry = toCacheEntry(fileName, entry);
        File file = customEventCache.save(cacheEntry);
        return file;
    }

    /**
     * Called from MLAnalytics2.sendEvent, logEventCustom and logEvent(String), each passing a
     * fully built record.
     */
    static void onCustomEvent(final JSONObject data) {
        saveEvent("customEvent", data);
    }

    /**
     * The entry holds the record's JSON text with version "2.0", built the same way as in
     * AnalyticsEvent.
     */
    private static IMLCache.Entry toCacheEntry(final String fileName, final JSONObject entry) {
        final String version = "2.0";
        IMLCache.Entry cacheEntry = IMLCache.Entry.createEntry(fileName, version, null, null);
        cacheEntry.data = entry.toString();
        return cacheEntry;
    }

}
