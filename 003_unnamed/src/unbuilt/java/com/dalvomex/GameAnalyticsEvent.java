/*
 * Caches game mission, item and virtual currency records in a separate disk cache and uploads them
 * in batches on analytics dispatches. The static block registers one instance with
 * DalvoMex.analyticsDispatcher when the class is first initialized, for example by the first track
 * call, so dispatches before that do not reach it. Track methods save JSON entries through
 * saveEvent and buildEntry. onEvent takes a batch, packFiles groups it by the label in each file
 * name, and the post callback deletes the batch on success or on an error code above 0 other than
 * 100.
 */
package com.dalvomex;

import android.os.Handler;

import com.dalvomex.exception.MLException;
import com.dalvomex.internal.EventListener;
import com.dalvomex.utils.FileHandles;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DiskCache;
import unnamed.GameAnalyticsPostRequests;
import unnamed.JsonCallbackTask;
import unnamed.RequestTask2;

public class GameAnalyticsEvent implements EventListener {
    /**
     * Separate from the AnalyticsEvent cache, in the GameAnalyticsCache data subdirectory, so game
     * records are packed and posted apart from page and session records.
     */
    private static DiskCache gameCache = new DiskCache(
            DalvoMex.getDataSubdirectory("GameAnalyticsCache"),
            5242880,
            500);

    static {
        final GameAnalyticsEvent gameAnalyticsEvent = new GameAnalyticsEvent();
        DalvoMex.analyticsDispatcher.register(gameAnalyticsEvent);
    }

    @Override
    public void onEvent(Object payload) {
        // Kept final so the callback removes this exact batch and nothing saved later.
        final List<File> files = gameCache.getFiles(50);
        if (files == null || files.isEmpty()) {
            return;
        }
        // Null comes back only for an empty list, so an object with no arrays is still posted when
        // no file could be read.
        JSONObject packageFiles = packFiles(files);
        if (packageFiles == null) {
            return;
        }
        RequestTask2 requestTask = GameAnalyticsPostRequests.postJson(packageFiles);
        requestTask.setHandler((Handler) null);

        JsonCallbackTask callbackTask = new JsonCallbackTask(new MLCallback() {
            void onSendResult(JSONObject data, MLException e) {
                if (e != null) {
                    MLLog.d("ML[GameAnalyticsEvent]",
                            "Unable to send game analytics information." + "\n" + e.getMessage());
                    // 配置错误或服务器错误
                    if (e.getCode() > 0 && e.getCode() != 100) {
                        MLLog.d("ML[GameAnalyticsEvent]", "Unable to send game analytics information because 400.");
                        getCache().removeFiles(files);
                    }
                    return;
                }

                MLLog.d("ML[GameAnalyticsEvent]",
                        "Complete sending analytics information.");

                getCache().removeFiles(files);
            }

            @Override
            void internalDone(Object o, MLException e) {
                onSendResult((JSONObject) o, e);
            }
        });
        callbackTask.setRequestTask(requestTask);
        callbackTask.execute();

    }

    /**
     * Instance method, unlike the static one in AnalyticsEvent; labels are tested in order, and a
     * file matching none is read but left out of the payload.
     */
    private JSONObject packFiles(List<File> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }

        JSONArray missions = new JSONArray();
        JSONArray items = new JSONArray();
        JSONArray coins = new JSONArray();

        // There is no exists() check here; a file that can't be read as JSON is not sent, but it
        // is still removed after a successful send.
        for (File file : files) {
            JSONObject data = FileHandles.absolute(file).tryReadJSONObject();
            if (data == null) {
                continue;
            }
            String name = file.getName();
            if (name.contains("GameMissionDTO")) {
                missions.put(data);
            } else if (name.contains("GameItemDTO")) {
                items.put(data);
            } else if (name.contains("GameVirtualCurrencyDTO")) {
                coins.put(data);
            }
        }

        // Only non-empty arrays are put, so three mission files give a single GameMissionDTO array
        // of three objects.
        JSONObject attributes = new JSONObject();
        if (missions.length() > 0) {
            try {
                attributes.put("GameMissionDTO", missions);
            } catch (JSONException ex) {
                MLLog.e("ML[GameAnalyticsEvent]", "Unable to encode game mission error.\n" + ex.getMessage());
            }
        }
        if (items.length() > 0) {
            try {
                attributes.put("GameItemDTO", items);
            } catch (JSONException ex) {
                MLLog.e("ML[GameAnalyticsEvent]", "Unable to encode game item error.\n" + ex.getMessage());
            }
        }
        if (coins.length() > 0) {
            try {
                attributes.put("GameVirtualCurrencyDTO", coins);
            } catch (JSONException ex) {
                MLLog.e("ML[GameAnalyticsEvent]", "Unable to encode game virtual currency error.\n" + ex.getMessage());
            }
        }

        return attributes;
    }

    private static IMLCache.Entry buildEntry(String path, JSONObject data) {
        IMLCache.Entry entry = IMLCache.Entry.createEntry(path, "2.0");
        entry.data = data.toString();
        return entry;
    }

    /**
     * Returns the saved File, which the track methods ignore.
     */
    private static File saveEvent(String name, JSONObject data) {
        IMLCache.Entry entry = buildEntry(name, data);
        return gameCache.save(entry);
    }

    static void trackGameMission(JSONObject data) {
        saveEvent("GameMissionDTO", data);
    }

    static void trackGameItem(JSONObject data) {
        saveEvent("GameItemDTO", data);
    }

    static void trackVirtualCurrency(JSONObject data) {
        saveEvent("GameVirtualCurrencyDTO", data);
    }

    public static DiskCache getCache() {
        return gameCache;
    }
}
