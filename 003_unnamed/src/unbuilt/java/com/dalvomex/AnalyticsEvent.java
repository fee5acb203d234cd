/*
 * Keeps page views, sessions, new users, custom events and timeline events as JSON entries in one
 * static disk cache, and uploads them in batches when onEvent is called. Each track method goes
 * through saveEvent and buildEntry, which store the record's JSON text under a label such as
 * "Session". onEvent takes a batch of cached files, packFiles reads them back and groups them by
 * which label each file name contains, and the packed object is posted. The send callback then
 * deletes that same batch on success, or on an error whose code is above 0 and not 100, and
 * otherwise leaves it cached.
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
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsPostRequests;
import unnamed.DiskCache;
import unnamed.JsonCallbackTask;
import unnamed.RequestTask2;
import unnamed.SessionAggregator;

public class AnalyticsEvent implements EventListener {
    /**
     * Static and shared by every track method, by onEvent and by the send callback through
     * getCache; it lives in the AnalyticsCache data subdirectory.
     */
    private static DiskCache cache = new DiskCache(
            DalvoMex.getDataSubdirectory("AnalyticsCache"),
            5242880,
            500);

    /**
     * Returns null for no files. An existing file that can't be read as JSON is removed from the
     * cache and skipped, and the rest are still packed.
     */
    private static JSONObject packFiles(List<File> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }

        JSONArray newUsers = new JSONArray();
        JSONArray sessions = new JSONArray();
        JSONArray pages = new JSONArray();
        JSONArray events = new JSONArray();
        JSONArray timeLines = new JSONArray();
        SessionAggregator sessionAggregator = new SessionAggregator();
        for (File file : files) {
            if (!file.exists()) {
                continue;
            }
            JSONObject data = FileHandles.absolute(file).tryReadJSONObject();
            if (data == null) {
                // An unreadable file is taken out of the cache right away instead of being left
                // for a later batch, and it adds nothing to this payload.
                cache.removeFiles(Collections.singletonList(file));
                continue;
            } else {
                // Labels are tested in this order and the first match wins; a readable file whose
                // name has none of the five labels is read but goes into no array.
                if (file.getName().contains("Session")) {
                    sessionAggregator.aggregate(data);
                    sessions.put(data);
                } else if (file.getName().contains("NewUser")) {
                    newUsers.put(data);
                } else if (file.getName().contains("customEvent")) {
                    events.put(data);
                } else if (file.getName().contains("PageView")) {
                    pages.put(data);
                } else if (file.getName().contains("TimeLineEventDTO")) {
                    timeLines.put(data);
                }
            }
        }

        // Only non-empty arrays are added, so the result keeps just the kinds found: two Session
        // files and one PageView file give an object with a two-element Session array and a
        // one-element PageView array. If no file could be read, an empty object comes back, not
        // null.
        JSONObject attributes = new JSONObject();
        if (newUsers.length() > 0) {
            try {
                attributes.put("NewUser", newUsers);
            } catch (JSONException ex) {
                MLLog.e("ML[AnalyticsEvent]", "Unable to encode new user.\n" + ex.getMessage());
            }
        }
        if (sessions.length() > 0) {
            try {
                attributes.put("Session", sessions);
            } catch (JSONException ex) {
                MLLog.e("ML[AnalyticsEvent]", "Unable to encode sessions.\n" + ex.getMessage());
            }
        }
        if (pages.length() > 0) {
            try {
                attributes.put("PageView", pages);
            } catch (JSONException ex) {
                MLLog.e("ML[AnalyticsEvent]", "Unable to encode pages.\n" + ex.getMessage());
            }
        }
        if (events.length() > 0) {
            try {
                attributes.put("customEvent", events);
            } catch (JSONException ex) {
                MLLog.e("ML[AnalyticsEvent]", "Unable to encode events.\n" + ex.getMessage());
            }
        }
        if (timeLines.length() > 0) {
            try {
                attributes.put("TimeLineEventDTO", timeLines);
            } catch (JSONException ex) {
                MLLog.e("ML[AnalyticsEvent]", "Unable to encode timelines.\n" + ex.getMessage());
            }
        }
        return attributes;
    }

    /**
     * Returns the File the cache wrote, which the track methods here ignore.
     */
    private static File saveEvent(String eventName, JSONObject data) {
        IMLCache.Entry entry = buildEntry(eventName, data);
        return cache.save(entry);
    }

    /**
     * Track page.
     *
     * @param page The page base info.
     */
    public static void trackPageView(JSONObject page) {
        saveEvent("PageView", page);

        // Test-mode logging runs after the save, and only for records that carry a duration; it
        // prints the last three characters of the session id, and two fixed url and referer values
        // are shown as start and end.
        if (MLLog.testMode) {
            if (page.has("duration")) {
                String url = page.optString("url");
                String referer = page.optString("referer");
                if ("21a9dc9376034b8a9326aae32dd99e6e".equals(url)) {
                    url = "start";
                }
                if ("8cf1f64d97224f6eba3867b57822f528".equals(referer)) {
                    referer = "end";
                }
                MLLog.d("[TEST]",
                        "[page] sessionId:=" + page.optString("sessionId").substring(page.optString("sessionId").length() - 3) +
                                ", duration:=" + page.optString("duration") +
                                ", flow:=(" + url + " -> " + referer + ")");
            }
        }
    }

    /**
     * Track custom event.
     */
    static void trackCustomEvent(JSONObject data) {
        saveEvent("customEvent", data);
    }

    /**
     * Track session.
     */
    public static void trackSession(JSONObject session) {
        saveEvent("Session", session);
        if (MLLog.testMode) {
            if (session.has("duration")) {
                MLLog.d("[TEST]",
                        "[session] sessionId:=" + session.optString("sessionId").substring(session.optString("sessionId").length() - 3) +
                                ", duration:=" + session.optString("duration"));
            }
        }
    }

    /**
     * Track new user.
     */
    static void trackNewUser(JSONObject data) {
        saveEvent("NewUser", data);
    }

    /**
     * Track timeline event.
     */
    static void trackTimeLine(JSONObject data) {
        saveEvent("TimeLineEventDTO", data);
    }

    private static IMLCache.Entry buildEntry(String path, JSONObject data) {
        IMLCache.Entry entry = IMLCache.Entry.createEntry(path, "2.0", null, null);
        // The record is stored as its JSON text; packFiles expects each cached file to parse back
        // into a JSON object.
        entry.data = data.toString();
        return entry;
    }

    @Override
    public void onEvent(Object payload) {
        // The list is final because the send callback removes exactly these files later; records
        // saved after this point stay cached for a later dispatch.
        final List<File> files = cache.getFiles(50);
        if (files == null || files.isEmpty()) {
            return;
        }

        // packFiles returns null only for a missing or empty list, so an empty object is still
        // posted when no file could be read.
        JSONObject packageFiles = packFiles(files);
        if (packageFiles == null) {
            return;
        }

        RequestTask2 requestTask = AnalyticsPostRequests.postJson(packageFiles);
        requestTask.setHandler((Handler) null);

        JsonCallbackTask callbackTask = new JsonCallbackTask(new MLCallback() {
            void onSendResult(JSONObject data, MLException e) {
                // On error the batch is kept unless the code is above 0 and not 100: a code of 400
                // deletes the files, while 100, 0 or a negative code leaves them in the cache for
                // the next onEvent.
                if (e != null) {
                    MLLog.d("ML[AnalyticsEvent]",
                            "Unable to send analytics information." + "\n" + e.getMessage());
                    // 配置错误或服务器错误
                    if (e.getCode() > 0 && e.getCode() != 100) {
                        MLLog.d("ML[AnalyticsEvent]", "Unable to send analytics information because 400.");
                        // 那么就没必要把这些错误数据保存起来进行再次发送了，所以直接删除缓存数据
                        AnalyticsEvent.getCache().removeFiles(files);
                    }
                    return;
                }

                MLLog.d("ML[AnalyticsEvent]",
                        "Complete sending analytics information.");

                // So we should delete once it was sent.
                AnalyticsEvent.getCache().removeFiles(files);
            }

            @Override
            void internalDone(Object o, MLException e) {
                // Bridges the generic callback into onSendResult by casting the result to a
                // JSONObject.
                onSendResult((JSONObject) o, e);
            }
        });
        callbackTask.setRequestTask(requestTask);
        callbackTask.execute();
    }

    /**
     * Used by the send callback to delete sent batches, and open to other code that needs the same
     * cache.
     */
    public static DiskCache getCache() {
        return cache;
    }
}
