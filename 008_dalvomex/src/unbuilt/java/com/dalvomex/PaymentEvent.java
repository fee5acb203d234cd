/*
 * Queues payment records on disk and uploads them in batches when the shared analytics dispatcher
 * fires. track saves the JSON as a cache entry, and the static initializer registers a single
 * instance as a dispatcher listener. Each event reads up to 50 cached files into one JSON array
 * and sends it as one request built by PaymentRequestFactory. The batch is deleted on success or
 * when the server returns a code above zero other than 100.
 */
package com.dalvomex;

import android.os.Handler;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.EventListener;
import com.dalvomex.sdk.FileCache;
import com.dalvomex.sdk.HttpRequest;
import com.dalvomex.sdk.JsonObjectTask;
import com.dalvomex.sdk.PaymentRequestFactory;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentEvent implements EventListener {

    /**
     * getFileHandle throws before DalvoMex.initialize, so this class must not be loaded earlier.
     */
    private static FileCache cache = new FileCache(DalvoMex.getFileHandle("PaymentCache"), 2097152, 500);

    static {
        // The private constructor makes this the only listener instance, added once when the class
        // loads.
        PaymentEvent trackEvent = new PaymentEvent();
        DalvoMex.eventDispatcher.addListener(trackEvent);
    }

    private PaymentEvent() {

    }

    /**
     * A file that cannot be read as JSON is deleted from the cache and left out of the batch.
     */
    private static JSONArray loadPayments(List<File> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }
        JSONArray a = new JSONArray();
        for (File f : files) {
            JSONObject s = FileHandles.absolute(f).tryReadJSONObject();
            if (s == null) {
                cache.deleteFiles(Collections.singletonList(f));
                continue;
            }
            a.put(s);
        }
        return a;
    }

    @Override
    public void onEvent(Object obj) {
        final List<File> files = cache.getFiles(50);
        if (files == null || files.isEmpty()) {
            return;
        }
        // Null means no files, and an empty array means every file was unreadable and already
        // deleted; no request is sent in either case.
        JSONArray payments = loadPayments(files);
        if (payments == null || payments.length() == 0) {
            return;
        }

        HttpRequest request = PaymentRequestFactory.createRequest(payments);
        request.setHandler((Handler) null);
        JsonObjectTask task = new JsonObjectTask(new MLCallback<JSONObject>() {
            @Override
            void internalDone(JSONObject object, MLException e) {
                // The whole batch shares one outcome: a rejection drops every file, while a zero,
                // negative or 100 code keeps them all for the next event.
                if (e != null) {
                    MLLog.d("ML[PaymentEvent]", "Unable to send payment analytics information.\n" + e.getMessage());
                    if (e.getCode() > 0 && e.getCode() != 100) {
                        MLLog.d("ML[PaymentEvent]", "Unable to send payment analytics information because 400.");
                        cache.deleteFiles(files);
                    }
                    return;
                }
                MLLog.d("ML[PaymentEvent]", "Complete sending payment analytics information.");
                cache.deleteFiles(files);
            }
        });
        task.setRequest(request);
        task.execute();
    }

    /**
     * Stores the record under the class name "PaymentDTO" and version "2.0"; it is uploaded only
     * on a later dispatcher event.
     */
    static void track(JSONObject jsonObject) {
        saveEntry("PaymentDTO", jsonObject);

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
