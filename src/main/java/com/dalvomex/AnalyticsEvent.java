/*
 * Stores analytics records as files in a bounded local cache and later uploads them in batches.
 * The save methods wrap each JSON record in a cache entry tagged with its record type. When
 * onEvent fires, it pulls a batch of cached files, groups their contents by type into one request
 * body, and sends it through a command run by TaskEventually. The sent files are deleted on
 * success or on certain server errors; otherwise they stay cached for a later attempt.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.EventListener;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent implements EventListener {
    private static final String TAG = "ML[AnalyticsEvent]";

    private static final String NEW_USER = "NewUser";
    private static final String SESSION = "Session";
    private static final String PAGE_VIEW = "PageView";
    private static final String EVENT = "customEvent";

    /**
     * Shared by all save methods and by onEvent; the cache is capped by both total bytes and file
     * count.
     */
    private static MLLocalCache sCacheStore = new MLLocalCache(DalvoMex.getSubFileDir("AnalyticsCache"), DalvoMex.Constants.MAX_ANALYTICS_CACHE_BYTES, DalvoMex.Constants.MAX_ANALYTICS_CACHE_FILES);

    static void clear() {
        sCacheStore.clear();
    }

    /**
     * Groups files by the record type found in each file name. Returns null for null or empty
     * input. A file that can't be read as JSON is left out of the body and removed with the
     * batch.
     */
    private static JSONObject getRequestObject(List<File> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }

        final JSONArray newUserArray = new JSONArray();
        final JSONArray sessionArray = new JSONArray();
        final JSONArray pageViewArray = new JSONArray();
        final JSONArray eventArray = new JSONArray();
        final SessionDTO sessionHeader = new SessionDTO();

        for (File file : files) {

            // Files from the pulled batch that are no longer on disk are skipped rather than
            // failing the whole batch.
            if (!file.exists()) {
                continue;
            }

            JSONObject jsonObject = FileHandles.absolute(file).tryReadJSONObject();

            if (jsonObject == null) {
                continue;
            }

            // Types are tested in order Session, NewUser, customEvent, PageView, and the first
            // substring match wins. A readable file whose name matches none of them is dropped
            // from the body but still removed with the batch.
            if (file.getName().contains(SESSION)) {
                sessionHeader.updateInstallationCreatedAt(jsonObject);
                sessionArray.put(jsonObject);
            } else if (file.getName().contains(NEW_USER)) {
                newUserArray.put(jsonObject);
            } else if (file.getName().contains(EVENT)) {
                eventArray.put(jsonObject);
            } else if (file.getName().contains(PAGE_VIEW)) {
                pageViewArray.put(jsonObject);
            }

        }

        // Only non-empty groups become keys. If no file in the batch was readable, this returns an
        // empty object rather than null, and onEvent still sends it.
        final JSONObject requestObject = new JSONObject();
        if (newUserArray.length() > 0) {
            try {
                requestObject.put(NEW_USER, newUserArray);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode new user.\n" + e.getMessage());
            }
        }

        if (sessionArray.length() > 0) {
            try {
                requestObject.put(SESSION, sessionArray);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode sessions.\n" + e.getMessage());
            }
        }

        if (pageViewArray.length() > 0) {
            try {
                requestObject.put(PAGE_VIEW, pageViewArray);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode pages.\n" + e.getMessage());
            }
        }

        if (eventArray.length() > 0) {
            try {
                requestObject.put(EVENT, eventArray);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode events.\n" + e.getMessage());
            }
        }

        return requestObject;

    }

    /**
     * Returns the file the cache wrote for this entry.
     */
    private static File saveEntry(String op, JSONObject jsonObject) {
        final IMLCache.Entry entry = createEntry(op, jsonObject);
        return sCacheStore.put(entry);
    }

    static void savePage(JSONObject jsonObject) {
        saveEntry(PAGE_VIEW, jsonObject);
        // The log line is written only in debug builds and only for records carrying a duration.
        if (MLLog.DEBUG && jsonObject.has("duration")) {
            String url = jsonObject.optString("url");
            String referer = jsonObject.optString("referer");
            if ("21a9dc9376034b8a9326aae32dd99e6e".equals(url)) {
                url = "start";
            }
            if ("8cf1f64d97224f6eba3867b57822f528".equals(referer)) {
                referer = "end";
            }
            // Shows only the last three characters of the session id to keep the line short.
            MLLog.d(
                    "[TEST]",
                    "[page]"
                            + " sessionId:="
                            + jsonObject.optString("sessionId").substring(
                            jsonObject.optString("sessionId").length() - 3) + ","
                            + " duration:=" + jsonObject.optString("duration") + ","
                            + " flow:=(" + url + " -> " + referer + ")");
        }
    }

    static void saveEvent(JSONObject jsonObject) {
        saveEntry(EVENT, jsonObject);
    }

    static void saveSession(JSONObject jsonObject) {
        saveEntry(SESSION, jsonObject);
        // As with pages, only records that carry a duration are logged.
        if (MLLog.DEBUG && jsonObject.has("duration")) {
            MLLog.d(
                    "[TEST]",
                    "[session]"
                            + " sessionId:="
                            + jsonObject.optString("sessionId").substring(
                            jsonObject.optString("sessionId").length() - 3) + ","
                            + " duration:=" + jsonObject.optString("duration"));
        }
    }

    static void saveFirstBoot(JSONObject jsonObject) {
        saveEntry(NEW_USER, jsonObject);
    }

    /**
     * The entry records the operation name and library version; its data field holds the record
     * serialized as JSON text.
     */
    private static IMLCache.Entry createEntry(String op, JSONObject jsonObject) {
        final IMLCache.Entry entry = IMLCache.Entry.createEntry(op, DalvoMex.Constants.VERSION, null, null);
        entry.data = jsonObject.toString();
        return entry;
    }

    @Override
    public void onEvent(final Object ctx) {
        // At most MAX_BATCH_COUNT files are taken per upload, so a large backlog drains over
        // several events.
        final List<File> files = sCacheStore.pullAll(DalvoMex.Constants.MAX_BATCH_COUNT);
        if (files == null || files.isEmpty()) {
            return;
        }

        final JSONObject requestObject = getRequestObject(files);
        if (requestObject == null) {
            return;
        }

        final Command command = AnalyticsCommandCreator.constructAnalytics(requestObject);
        command.callbackOn(null);

        final TaskEventually taskEventually = new TaskEventually(
                new MLCallback<JSONObject>() {

                    @Override
                    void internalDone(JSONObject returnValue, MLException e) {
                        // A failure with a positive code other than 100 removes the batch, so a
                        // server rejection such as 400 is not resent forever. Code 100 or a code
                        // of zero or below keeps the files for retry. For example, code 400
                        // deletes the batch, while code 100 leaves it cached.
                        if (e != null) {
                            MLLog.d(TAG, "Unable to send analytics information.\n" + e.getMessage());
                            if (e.getCode() > 0 && e.getCode() != 100) {
                                MLLog.d(TAG, "Unable to send analytics information because 400.");
                                sCacheStore.removeFiles(files);
                            }
                        } else {
                            MLLog.d(TAG, "Complete sending analytics information.");
                            // Only the files pulled for this request are removed; records saved
                            // after the pull remain cached.
                            sCacheStore.removeFiles(files);
                        }
                    }
                });

        taskEventually.setCommand(command);
        taskEventually.execute();
    }
}
