/*
 * Caches app analytics records (new users, sessions, page views, custom events) as files and
 * uploads them in batches. Each save method turns a JSONObject into a cache entry tagged with its
 * record type. onEvent, run as an EventListener, pulls cached files, getRequestObject groups them
 * by the type key in each file name, and a TaskEventually sends the request. One static
 * MLLocalCache is shared by every save and upload pass, and files leave it only through
 * removeFiles: on a parse failure, after a successful send, or after certain error codes.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.EventListener;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.Collections;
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
     * Shared by every save and upload pass; built once at class initialization in the
     * AnalyticsCache subdirectory, with 5 * 1024 * 1024 = 5242880 and 500 as its size arguments.
     */
    private static MLLocalCache sCacheStore;

    static {
        sCacheStore = new MLLocalCache(DalvoMex.getSubFileDir("AnalyticsCache"),5 * 1024 * 1024,500);
    }

    static void clear() {
        sCacheStore.clear();
    }

    /**
     * Groups cached files into one request body keyed by record type. Returns null for an empty
     * list; a file that fails to parse is removed from the cache and left out of the request.
     */
    private static JSONObject getRequestObject(final List<File> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }


        JSONArray newUsers = new JSONArray();
        JSONArray sessions = new JSONArray();
        JSONArray pages = new JSONArray();
        JSONArray events = new JSONArray();

        SessionDTO sessionHeader = new SessionDTO();

        for (final File file : files) {
            JSONObject jsonObject = FileHandles.absolute(file).tryReadJSONObject();
            // A file that yields no JSON is removed from the cache here rather than left in place
            // for a later pass.
            if (jsonObject == null) {
                sCacheStore.removeFiles(Collections.singletonList(file));
                continue;
            }
            // The checks run in this order, so a name holding several keys goes to the first
            // match, Session before NewUser, customEvent and PageView. A name with none of them is
            // read but not sent, though a successful send still removes it with the rest of the
            // batch.
            if (file.getName().contains(SESSION)) {
                sessionHeader.updateInstallationCreatedAt(jsonObject);
                sessions.put(jsonObject);
            } else if (file.getName().contains(NEW_USER)) {
                newUsers.put(jsonObject);
            } else if (file.getName().contains(EVENT)) {
                events.put(jsonObject);
            } else if (file.getName().contains(PAGE_VIEW)) {
                pages.put(jsonObject);
            }
        }
        // Only non-empty arrays become keys, so two sessions and one page view give {"Session":[2
        // records],"PageView":[1 record]}. If nothing parsed or matched, the result is an empty
        // object, not null.
        JSONObject requestObject = new JSONObject();

        if(newUsers.length() > 0){
            // A failed put is logged and only that key is missing; the other types are still
            // added.
            try {
                requestObject.put(NEW_USER,newUsers);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode new user.\n" + e.getMessage());
            }
        }

        if(sessions.length() > 0){
            try {
                requestObject.put(SESSION,sessions);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode sessions.\n" + e.getMessage());
            }
        }

        if(pages.length() > 0){
            try {
                requestObject.put(PAGE_VIEW,pages);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode pages.\n" + e.getMessage());
            }
        }

        if(events.length() > 0){
            try {
                requestObject.put(EVENT,events);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode events.\n" + e.getMessage());
            }
        }

        return requestObject;
    }

    private static File saveEntry(String op, JSONObject jsonObject) {
        ILCCache.Entry entry = createEntry(op, jsonObject);
        return sCacheStore.put(entry);
    }

    static void savePage(JSONObject jsonObject) {
        saveEntry(PAGE_VIEW, jsonObject);
        // Debug-only trace for finished page records, those with a duration. Two fixed marker
        // values in url and referer are shown as start and end, and only the last three characters
        // of sessionId are logged.
        if (MLLog.DEBUG && jsonObject.has("duration")) {

                String url = jsonObject.optString("url");
                String referer = jsonObject.optString("referer");
                if("21a9dc9376034b8a9326aae32dd99e6e".equals(url))
                    url = "start";
                if("8cf1f64d97224f6eba3867b57822f528".equals(referer))
                    referer = "end";

                MLLog.d("[TEST]", "[page] sessionId:="+jsonObject.optString("sessionId").substring(jsonObject.optString("sessionId").length()-3)
                        +", duration:="+jsonObject.optString("duration")
                        +", flow:=("+url+" -> "+referer+")");
        }
    }

    static void saveEvent(JSONObject jsonObject) {
        saveEntry(EVENT, jsonObject);
    }

    static void saveSession(JSONObject jsonObject) {
        saveEntry(SESSION, jsonObject);
        if (MLLog.DEBUG && jsonObject.has("duration"))
                MLLog.d("[TEST]", "[session] sessionId:="+jsonObject.optString("sessionId").substring(jsonObject.optString("sessionId").length()-3)
                        +", duration:="+jsonObject.optString("duration"));
    }


    static void saveFirstBoot(JSONObject jsonObject) {
        saveEntry(NEW_USER, jsonObject);
    }

    private static ILCCache.Entry createEntry(String op, JSONObject jsonObject) {
        ILCCache.Entry entry = ILCCache.Entry.createEntry(op, "2.0", null, null);
        entry.data = jsonObject.toString();
        return entry;
    }

    @Override
    public void onEvent(Object data) {
        // Pulls from the shared cache with 50 as the limit argument. The list is final so the
        // callback removes exactly this batch.
        final List<File> files = sCacheStore.pullAll(50);
        if (files == null || files.isEmpty()) {
            return;
        }
        JSONObject requestObject = getRequestObject(files);

        if(requestObject == null)
            return;

        Command command = AnalyticsCommandCreator.constructAnalytics(requestObject);
        command.callbackOn(null);

        TaskEventually taskEventually = new TaskEventually(new MLCallback<JSONObject>() {
            @Override
            void internalDone(JSONObject returnValue, MLException e) {
                if (e != null) {
                    MLLog.d(TAG, "Unable to send analytics information.\n" + e.getMessage());
                    // A positive code other than 100 drops the batch; code 100, or a code of zero
                    // or below, keeps the files cached for a later pass.
                    if(e.getCode() > 0 && e.getCode() != 100 ){
                        MLLog.d(TAG, "Unable to send analytics information because 400.");
                        sCacheStore.removeFiles(files);
                    }
                    return;
                }
                MLLog.d(TAG, "Complete sending analytics information.");
                // On success every pulled file is removed, including ones that matched no record
                // type.
                sCacheStore.removeFiles(files);
            }
        });

        taskEventually.setCommand(command);

        taskEventually.execute();
    }
}
