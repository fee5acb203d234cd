/*
 * Stores payment payloads as cache files and uploads them in batches when the analytics service
 * fires an event. Loading the class registers one listener instance with
 * DalvoMex.analyticsService. savePayment wraps each payload in a cache entry tagged "Payment" and
 * the API version. onEvent pulls up to 50 cached files, turns the readable ones into a JSON array
 * and sends it through TaskEventually. The files are deleted after a success, or after an error
 * with a positive code other than 100. Otherwise they stay for the next event.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.EventListener;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentEvent implements EventListener {

    /**
     * Built when the class loads, and getSubFileDir throws without a context, so this class must
     * load after DalvoMex is initialized. Limits: 2 MB and 500 files.
     */
    private static MLLocalCache sCacheStore = new MLLocalCache(DalvoMex.getSubFileDir("PaymentCache"),
            DalvoMex.Constants.MAX_QUERY_CACHE_BYTES, DalvoMex.Constants.MAX_ANALYTICS_CACHE_FILES);
    static final String PAYMENT = "Payment";
    private static final String TAG = "ML[PaymentEvent]";

    static {
        PaymentEvent paymentEvent = new PaymentEvent();
        DalvoMex.analyticsService.register(paymentEvent);
    }

    private PaymentEvent() {
    }

    /**
     * A file that cannot be read as JSON is removed from the cache and left out of the batch.
     */
    private static JSONArray getRequestArray(final List<File> files) {
        // A null or empty file list gives null rather than an empty array.
        if (files == null || files.isEmpty()) {
            return null;
        }
        JSONArray requests = new JSONArray();
        for (File file : files) {
            JSONObject data = FileHandles.absolute(file).tryReadJSONObject();
            if (data == null) {
                sCacheStore.removeFile(file);
                continue;
            }
            requests.put(data);
        }
        return requests;
    }

    @Override
    public void onEvent(Object event) {
        // Pulls at most 50 files per event.
        final List<File> files = sCacheStore.pullAll(DalvoMex.Constants.MAX_BATCH_COUNT);
        if (files == null || files.isEmpty()) {
            return;
        }
        final JSONArray requests = getRequestArray(files);
        // If every file was unreadable, nothing is sent.
        if (requests == null || requests.length() == 0) {
            return;
        }
        Command command = PaymentCommandCreator.constructAnalytics(requests);
        command.callbackOn(null);
        TaskEventually taskEventually = new TaskEventually(new MLCallback<JSONObject>() {

            @Override
            void internalDone(JSONObject returnValue, MLException e) {
                if (e != null) {
                    MLLog.d(TAG, "Unable to send payment analytics information.\n" + e.getMessage());
                    // Example: code 0 or 100 keeps the files for a later retry, while code 107
                    // deletes them.
                    if (e.getCode() > 0 && e.getCode() != 100) {
                        MLLog.d(TAG, "Unable to send payment analytics information because 400.");
                        sCacheStore.removeFiles(files);
                    }
                    return;
                }
                MLLog.d(TAG, "Complete sending payment analytics information.");
                sCacheStore.removeFiles(files);
            }
        });
        taskEventually.setCommand(command);
        taskEventually.execute();
    }

    static void savePayment(JSONObject payload) {
        saveEntry(PAYMENT, payload);
    }

    private static File saveEntry(String type, JSONObject payload) {
        IMLCache.Entry entry = createEntry(type, payload);
        return sCacheStore.put(entry);
    }

    private static IMLCache.Entry createEntry(String type, JSONObject payload) {
        // The payload is stored as its JSON string, under the payment type and API version "2.0".
        IMLCache.Entry entry = IMLCache.Entry.createEntry(type, DalvoMex.Constants.VERSION);
        entry.data = payload.toString();
        return entry;
    }
}
