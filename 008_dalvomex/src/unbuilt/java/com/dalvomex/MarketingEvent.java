/*
 * Queues marketing payloads on disk and uploads them whenever the shared analytics dispatcher
 * fires an event. track wraps the JSON in a cache entry and saves it to a file cache under the
 * SDK's data directory. Loading the class both opens that cache and registers a private instance
 * as a dispatcher listener. Each event sends up to 50 cached files, one request per file. A file
 * is deleted once it is sent, or when the server rejects it with a code above zero other than 100.
 */
package com.dalvomex;

import android.os.Handler;
import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.EventListener;
import com.dalvomex.sdk.FileCache;
import com.dalvomex.sdk.HttpRequest;
import com.dalvomex.sdk.JsonObjectTask;
import com.dalvomex.sdk.ServiceRegistry;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingEvent implements EventListener {

    /**
     * Created during class initialization, and getFileHandle throws until DalvoMex.initialize has
     * set the context. This class must not be loaded before initialize.
     */
    private static FileCache cache = new FileCache(DalvoMex.getFileHandle("MarketingCache"), 2097152, 500);

    static {
        // The constructor is private, so this is the only instance and it is registered once per
        // class load.
        MarketingEvent trackEvent = new MarketingEvent();
        DalvoMex.eventDispatcher.addListener(trackEvent);
    }


    private MarketingEvent() {

    }

    /**
     * Returns null for a missing file, empty content or text that does not parse as JSON; the
     * caller deletes the file on null.
     */
    private static JSONObject loadJson(File f) {
        if (f == null || !f.exists()) {
            return null;
        }
        MLLog.d("ML[MarketingEvent]", "[Load]" + f.getName());
        String content = FileHandles.absolute(f).tryReadString();
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(content);
        } catch (JSONException e) {
            MLLog.e("ML[MarketingEvent]", "Unable to encode content.\n" + e.getMessage());
        }
        return json;
    }

    @Override
    public void onEvent(Object event) {
        // At most 50 files are taken per event; any others wait for later events.
        final List<File> files = cache.getFiles(50);
        if (files == null || files.isEmpty()) {
            return;
        }
        for (final File f : files) {
            // A null or missing file ends the whole pass, so the remaining files in this batch
            // wait for the next event.
            if (f == null || !f.exists()) {
                return;
            }
            JSONObject jsonObject = loadJson(f);
            if (jsonObject == null) {
                // An unreadable file is removed so it is not retried, and the loop moves to the
                // next file.
                cache.deleteFiles(Collections.singletonList(f));
                continue;
            }
            // Each file gets its own request and task, so one failing file does not affect the
            // others.
            HttpRequest request = ServiceRegistry.createMarketingRequest(jsonObject);
            request.setHandler((Handler) null);
            JsonObjectTask task = new JsonObjectTask(new MLCallback<JSONObject>() {
                @Override
                void internalDone(JSONObject object, MLException e) {
                    if (e != null) {
                        MLLog.d("ML[MarketingEvent]", "Unable to send marketing analytics information.\n" + e.getMessage());
                        // Codes above zero other than 100 drop this request's file. Zero,
                        // negative codes and 100 leave the file on disk for the next event to
                        // retry.
                        if (e.getCode() > 0 && e.getCode() != 100) {
                            MLLog.d("ML[MarketingEvent]", "Unable to send analytics information because 400.");
                            cache.deleteFiles(Collections.singletonList(f));
                        }
                        return;
                    }
                    MLLog.d("ML[MarketingEvent]", "Complete sending marketing analytics information.");
                    // Success deletes only the file this request was built from.
                    cache.deleteFiles(Collections.singletonList(f));
                }
            });
            task.setRequest(request);
            task.execute();
        }
    }


    /**
     * Only writes to disk, under the class name "marketing" and version "2.0"; nothing is sent
     * until the dispatcher next fires.
     */
    public static void track(JSONObject jsonObject) {
        saveEntry("marketing", jsonObject);

    }

    private static File saveEntry(String classname, JSONObject jsonObject) {
        IMLCache.Entry entry = buildEntry(classname, jsonObject);
        return cache.save(entry);
    }

    private static IMLCache.Entry buildEntry(String classname, JSONObject jsonObject) {
        IMLCache.Entry entry = IMLCache.Entry.createEntry(classname, "2.0");
        entry.data = jsonObject.toString();
        return entry;
    }
}
