/*
 * Stores analytics records as JSON files in an on-disk cache and uploads them in batches. The
 * static on* methods each turn a record into a cache entry tagged with its kind and save it
 * through saveEvent. onEvent, the EventListener hook, takes a batch from the cache, groups it by
 * kind with buildUploadPayload, and sends it with an UploadTask. One static DiskCache, created
 * when the class loads, is shared by every caller. Files leave the cache only in the upload
 * callback, so a batch that is not sent stays for a later onEvent.
 */
package com.dalvomex;

import android.os.Handler;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.EventListener;
import com.dalvomex.sdk.DiskCache;
import com.dalvomex.sdk.SessionAggregator;
import com.dalvomex.sdk.UploadTask;
import com.dalvomex.sdk.RequestFactory;
import com.dalvomex.sdk.Request;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent implements EventListener {
  /**
   * Created in the static block under the "AnalyticsCache" directory; AnalyticsEvent2 and
   * GameAnalyticsEvent keep their own caches in other directories.
   */
  private static DiskCache eventCache;

  static {
    eventCache = new DiskCache(DalvoMex.getCacheDir("AnalyticsCache"), 5242880, 500);
  }

  @Override public void onEvent(Object event) {
    // The callback removes exactly this captured list, not whatever the cache holds when the
    // upload finishes.
    final List<File> files = eventCache.getFiles(50);
    if (files == null || files.isEmpty()) {
      return;
    }

    JSONObject requestObject = buildUploadPayload(files);
    // buildUploadPayload returns null only for a null or empty list, which the check above already
    // rejects. A batch whose files are all unreadable still yields an empty object here, and that
    // object is sent.
    if (requestObject == null) {
      return;
    }

    Request request = RequestFactory.create(requestObject);
    request.setHandler((Handler) null);

    UploadTask task = new UploadTask(new MLCallback<JSONObject>() {

      @Override void internalDone(JSONObject response, MLException e) {
        // The error code decides the batch: a code of 0 or below, or 100, keeps the files for a
        // retry; any other code deletes them as a success would. For example, -1 returns at the
        // check, while 404 reaches removeFiles.
        if (e != null) {
          MLLog.d("ML[AnalyticsEvent]", "Unable to send analytics information.\n" + e.getMessage());
          // Keep the files for a later retry unless the server rejected them
          if (e.getCode() <= 0 || e.getCode() == 100) {
            return;
          }
          MLLog.d("ML[AnalyticsEvent]", "Unable to send analytics information because 400.");
          eventCache.removeFiles(files);
          return;
        }
        MLLog.d("ML[AnalyticsEvent]", "Complete sending analytics information.");
        // The whole captured list goes, including files that added nothing to the payload.
        eventCache.removeFiles(files);
      }
    });
    task.setRequest(request);
    task.execute();
  }

  /**
   * Groups cached records by the kind tag found in each file name, under matching payload keys.
   * Kinds with no records are left out. Returns null for empty input. A file that cannot be read
   * as JSON is left out of the payload and removed with the batch.
   */
  private static JSONObject buildUploadPayload(List<File> files) {
    if (files == null || files.isEmpty()) {
      return null;
    }

    JSONArray newUsers = new JSONArray();
    JSONArray sessions = new JSONArray();
    JSONArray pages = new JSONArray();
    JSONArray events = new JSONArray();
    JSONArray timeLines = new JSONArray();
    final SessionAggregator sessionAggregator = new SessionAggregator();

    // A file's kind is the first tag found in its name, checked in the order Session, NewUser,
    // customEvent, PageView, TimeLineEvent, so a name such as "SessionPageView" lands under
    // Session. A name with none of the tags is not uploaded but stays in the batch list.
    for (File file : files) {
      // A file that is gone by now contributes nothing but is still in the list handed to
      // removeFiles.
      if (!file.exists()) {
        continue;
      }

      JSONObject json = FileHandles.absolute(file).tryReadJSONObject();
      if (json == null) {
        // An unreadable file is skipped; it is removed with the rest of the batch.
        continue;
      }

      if (file.getName().contains("Session")) {
        sessionAggregator.add(json);
        sessions.put(json);
        continue;
      }

      if (file.getName().contains("NewUser")) {
        newUsers.put(json);
        continue;
      }

      if (file.getName().contains("customEvent")) {
        events.put(json);
        continue;
      }

      if (file.getName().contains("PageView")) {
        pages.put(json);
        continue;
      }

      if (file.getName().contains("TimeLineEvent")) {
        timeLines.put(json);
        continue;
      }
    }

    JSONObject requestObject = new JSONObject();
    // Each kind goes in under its own try, so a failed put drops only that key and the other kinds
    // are still sent.
    if (newUsers.length() > 0) {
      try {
        requestObject.put("NewUser", newUsers);
      } catch (JSONException e) {
        MLLog.e("ML[AnalyticsEvent]", "Unable to encode new user.\n" + e.getMessage());
      }
    }
    if (sessions.length() > 0) {
      try {
        requestObject.put("Session", sessions);
      } catch (JSONException e) {
        MLLog.e("ML[AnalyticsEvent]", "Unable to encode sessions.\n" + e.getMessage());
      }
    }
    if (pages.length() > 0) {
      try {
        requestObject.put("PageView", pages);
      } catch (JSONException e) {
        MLLog.e("ML[AnalyticsEvent]", "Unable to encode pages.\n" + e.getMessage());
      }
    }
    if (events.length() > 0) {
      try {
        requestObject.put("customEvent", events);
      } catch (JSONException e) {
        MLLog.e("ML[AnalyticsEvent]", "Unable to encode events.\n" + e.getMessage());
      }
    }
    if (timeLines.length() > 0) {
      try {
        requestObject.put("TimeLineEvent", timeLines);
      } catch (JSONException e) {
        MLLog.e("ML[AnalyticsEvent]", "Unable to encode timelines.\n" + e.getMessage());
      }
    }

    return requestObject;
  }

  /**
   * The fileName passed in is the kind tag; buildUploadPayload only groups files whose names
   * contain one of its five tags.
   */
  private static File saveEvent(final String fileName, final JSONObject entry) {
    IMLCache.Entry cacheEntry = toCacheEntry(fileName, entry);
    File file = eventCache.save(cacheEntry);
    return file;
  }

  public static void onPageView(final JSONObject data) {
    saveEvent("PageView", data);

    // The debug line runs only for records that carry "duration". A url equal to the first fixed
    // marker is shown as "start", and a referer equal to the second as "end".
    if (MLLog.debugEnabled) {
      if (data.has("duration")) {

        String from = data.optString("url");
        String to = data.optString("referer");
        if ("21a9dc9376034b8a9326aae32dd99e6e".equals(from)) {
          from = "start";
        }
        if ("8cf1f64d97224f6eba3867b57822f528".equals(to)) {
          to = "end";
        }
        // Only the last three characters of sessionId are printed, so here sessionId must have at
        // least three characters or substring throws.
        int len = data.optString("sessionId").length();
        MLLog.d("[TEST]", "[page] sessionId:=" + data.optString("sessionId").substring(len - 3) + ", duration:=" + data.optString("duration") + ", flow:=(" + from + " -> " + to + ")");

      }
    }
  }

  /**
   * Fed by MLAnalytics.logEvent. The custom events built in MLAnalytics2 go to AnalyticsEvent2
   * instead.
   */
  static void onCustomEvent(final JSONObject data) {
    saveEvent("customEvent", data);
  }

  public static void onSession(final JSONObject data) {
    saveEvent("Session", data);

    if (MLLog.debugEnabled) {
      if (data.has("duration")) {
        // As in onPageView, sessionId needs at least three characters for this substring.
        int len = data.optString("sessionId").length();
        MLLog.d("[TEST]", "[session] sessionId:=" + data.optString("sessionId").substring(len - 3) + ", duration:=" + data.optString("duration"));
      }
    }
  }

  /**
   * Fed by MLAnalytics.trackNewUser; onTimeLineEvent below is fed by MLAnalytics.trackTimeLine.
   */
  static void onNewUser(final JSONObject data) {
    saveEvent("NewUser", data);
  }

  static void onTimeLineEvent(final JSONObject data) {
    saveEvent("TimeLineEvent", data);
  }

  /**
   * The record is turned into its JSON text here, so later changes to the JSONObject passed in do
   * not reach the cached entry.
   */
  private static IMLCache.Entry toCacheEntry(final String fileName, final JSONObject entry) {
    final String version = "2.0";
    IMLCache.Entry cacheEntry = IMLCache.Entry.createEntry(fileName, version, null, null);
    cacheEntry.data = entry.toString();
    return cacheEntry;
  }
}
