/*
 * Caches game records tagged GameMissionDTO, GameItemDTO or GameVirtualCurrencyDTO and uploads
 * them grouped by tag. The static block creates the cache and also registers an instance with
 * DalvoMex.eventDispatcher. The first use of any static method, such as onGameMission, therefore
 * hooks the class up for later dispatches. onEvent takes a batch, builds a JSON object with
 * buildUploadPayload, and sends it through GameRequestFactory and UploadTask. Files leave the
 * cache only from the upload callback: on success, or on an error code above 0 other than 100.
 */
package com.dalvomex;

import android.os.Handler;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.EventListener;
import com.dalvomex.sdk.DiskCache;
import com.dalvomex.sdk.UploadTask;
import com.dalvomex.sdk.Request;
import com.dalvomex.sdk.GameRequestFactory;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameAnalyticsEvent implements EventListener {
  private static DiskCache gameEventCache;

  static {
    gameEventCache = new DiskCache(DalvoMex.getCacheDir("GameAnalyticsCache"), 5242880, 500);

    // Because registration sits in the static block, it runs once per class load, before any
    // static method here can return.
    GameAnalyticsEvent gameAnalyticsEvent = new GameAnalyticsEvent();
    DalvoMex.eventDispatcher.register(gameAnalyticsEvent);
  }

  @Override
  public void onEvent(Object event) {
    // The callback removes exactly this captured list, not whatever the cache holds when the
    // upload ends.
    final List<File> files = gameEventCache.getFiles(50);
    if (files == null || files.isEmpty()) {
      return;
    }

    JSONObject requestObject = buildUploadPayload(files);
    // As in AnalyticsEvent, null comes back only for an empty list; a batch with no readable
    // records is sent as an empty object.
    if (requestObject == null) {
      return;
    }

    Request request = GameRequestFactory.create(requestObject);
    request.setHandler((Handler) null);

    UploadTask task = new UploadTask(new MLCallback<JSONObject>() {

      @Override
      void internalDone(JSONObject response, MLException e) {
        // For example, code 400 deletes the batch, while code 100 or -1 keeps it for the next
        // onEvent.
        if (e != null) {
          MLLog.d("ML[GameAnalyticsEvent]", "Unable to send game analytics information.\n" + e.getMessage());
          // Keep the files for a later retry unless the server rejected them
          if (e.getCode() <= 0 || e.getCode() == 100) {
            return;
          }
          MLLog.d("ML[GameAnalyticsEvent]", "Unable to send game analytics information because 400.");
          gameEventCache.removeFiles(files);
          return;
        }
        MLLog.d("ML[GameAnalyticsEvent]", "Complete sending analytics information.");
        gameEventCache.removeFiles(files);
      }
    });
    task.setRequest(request);
    task.execute();
  }

  /**
   * Stores the record's JSON text with the fixed version "2.0"; the entry is built through the
   * two-argument createEntry.
   */
  private static IMLCache.Entry toCacheEntry(final String fileName, final JSONObject entry) {
    final String version = "2.0";
    IMLCache.Entry cacheEntry = IMLCache.Entry.createEntry(fileName, version);
    cacheEntry.data = entry.toString();
    return cacheEntry;
  }

  private static File saveEvent(final String fileName, final JSONObject entry) {
    IMLCache.Entry cacheEntry = toCacheEntry(fileName, entry);
    File file = gameEventCache.save(cacheEntry);
    return file;
  }

  /**
   * Each tag saved here is also the payload key that buildUploadPayload files the record under, so
   * a new kind needs a matching branch there.
   */
  static void onGameMission(final JSONObject data) {
    saveEvent("GameMissionDTO", data);
  }

  static void onGameItem(final JSONObject data) {
    saveEvent("GameItemDTO", data);
  }

  static void onVirtualCurrency(final JSONObject data) {
    saveEvent("GameVirtualCurrencyDTO", data);
  }

  /**
   * Groups records by the DTO tag in each file name. Kinds with no records are left out. There is
   * no existence check here. A file that does not read as JSON is left out of the payload and
   * removed with the batch.
   */
  private JSONObject buildUploadPayload(List<File> files) {
    if (files == null || files.isEmpty()) {
      return null;
    }

    JSONArray gameMissionArray = new JSONArray();
    JSONArray gameItemArray = new JSONArray();
    JSONArray virtualCurrencyArray = new JSONArray();
    for (File file : files) {
      JSONObject json = FileHandles.absolute(file).tryReadJSONObject();
      if (json == null) {
        continue;
      }

      String fileName = file.getName();
      // Tags are tested in the order mission, item, currency, and the first match wins. A name
      // with none of them is dropped from the payload but stays in the batch.
      if (fileName.contains("GameMissionDTO")) {
        gameMissionArray.put(json);
        continue;
      }

      if (fileName.contains("GameItemDTO")) {
        gameItemArray.put(json);
        continue;
      }

      if (fileName.contains("GameVirtualCurrencyDTO")) {
        virtualCurrencyArray.put(json);
        continue;
      }
    }

    // Each kind goes in under its own try, so one failed put loses only that key.
    JSONObject requestObject = new JSONObject();
    if (gameMissionArray.length() > 0) {
      try {
        requestObject.put("GameMissionDTO", gameMissionArray);
      } catch (JSONException e) {
        MLLog.e("ML[GameAnalyticsEvent]", "Unable to encode game mission error.\n" + e.getMessage());
      }
    }

    if (gameItemArray.length() > 0) {
      try {
        requestObject.put("GameItemDTO", gameItemArray);
      } catch (JSONException e) {
        MLLog.e("ML[GameAnalyticsEvent]", "Unable to encode game item error.\n" + e.getMessage());
      }
    }

    if (virtualCurrencyArray.length() > 0) {
      try {
        requestObject.put("GameVirtualCurrencyDTO", virtualCurrencyArray);
      } catch (JSONException e) {
        MLLog.e("ML[GameAnalyticsEvent]",
                "Unable to encode game virtual currency error.\n" + e.getMessage());
      }
    }
    return requestObject;
  }
}
