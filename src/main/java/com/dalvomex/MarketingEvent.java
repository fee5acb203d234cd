/*
 * Queues marketing campaign payloads as JSON files in a disk cache and sends them when the
 * analytics service raises an event. A single instance registers itself as a listener when the
 * class loads. saveCampaign writes entries through saveEntry and createEntry. onEvent pulls up to
 * a batch of files, parses each one and sends it as its own request. A file is removed once the
 * server accepts it or rejects it with a positive code other than 100, and unreadable or empty
 * files are dropped without being sent.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.EventListener;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingEvent implements EventListener {
    private static final String TAG = "ML[MarketingEvent]";
    /**
     * Built when the class loads, with 2 * 1024 * 1024 = 2097152 and 500 passed as the cache's
     * size and file limits.
     */
    private static MLLocalCache sCacheStore = new MLLocalCache(DalvoMex.getSubFileDir("MarketingCache"), 2 * 1024 * 1024, 500);
    static final String MARKETING = "marketing";

    static {
        // Registration happens only once the class is loaded, for example by the first
        // saveCampaign call, so no events are handled before that.
        MarketingEvent marketingEvent = new MarketingEvent();
        DalvoMex.analyticsService.register(marketingEvent);

    }

    private MarketingEvent() {
    }

    /**
     * Returns null for a missing file, empty content or invalid JSON, and onEvent then removes
     * that file instead of retrying it.
     */
    private static JSONObject getRequestObject(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        MLLog.d(TAG, "[Load]" + file.getName());
        String content = FileHandles.absolute(file).tryReadString();
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        JSONObject object = null;
        try {
            object = new JSONObject(content);
        } catch (JSONException e) {
            MLLog.e(TAG, "Unable to encode content.\n" + e.getMessage());
            return null;
        }
        return object;
    }

    @Override
    public void onEvent(Object event) {

        List<File> files = sCacheStore.pullAll(DalvoMex.Constants.MAX_BATCH_COUNT);
        if (files == null || files.isEmpty()) return;
        for (File file : files) {
            if (file == null || !file.exists()) continue;
            // One request per file, so only this file is removed on its answer (the whole pulled
            // list was removed on the first success, dropping the others unsent).
            final List<File> filesSend = Collections.singletonList(file);
            JSONObject jsonObject = getRequestObject(file);
            if (jsonObject == null) {
                sCacheStore.removeFiles(filesSend);
                continue;
            }

            Command command = MarketingCommandCreator.constructAnalytics(jsonObject);
            command.callbackOn(null);

            TaskEventually task = new TaskEventually(new MLCallback<JSONObject>() {
                @Override
                void internalDone(JSONObject returnValue, MLException e) {
                    if (e != null) {
                        MLLog.d(TAG, "Unable to send marketing analytics information.\n" + e.getMessage());
                        // Code 100 or a non-positive code keeps the file for a later event, while
                        // a code such as 400 discards it.
                        if (e.getCode() > 0 && e.getCode() != 100) {
                            MLLog.d(TAG, "Unable to send analytics information because 400.");
                            sCacheStore.removeFiles(filesSend);
                        }
                        return;
                    }

                    MLLog.d(TAG, "Complete sending marketing analytics information.");
                    sCacheStore.removeFiles(filesSend);

                }
            });
            task.setCommand(command);
            task.execute();
        }
    }

    static void saveCampaign(JSONObject jsonObject) {
        saveEntry(MARKETING, jsonObject);
    }


    private static File saveEntry(String op, JSONObject jsonObject) {
        IMLCache.Entry entry = createEntry(op, jsonObject);
        return sCacheStore.put(entry);
    }

    private static IMLCache.Entry createEntry(String op, JSONObject jsonObject) {
        // The entry is tagged with the operation name and the fixed format version "2.0".
        IMLCache.Entry entry = IMLCache.Entry.createEntry(op, "2.0");
        entry.data = jsonObject.toString();
        return entry;
    }
}
