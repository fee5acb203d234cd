/*
 * Queues game mission, item and virtual-currency records as files in a local cache and sends them
 * in batches. The save methods write each JSON record as a cache entry whose prefix marks its
 * kind. When the analytics service fires an event, onEvent pulls up to one batch of files, groups
 * them by that prefix into one body and posts it through TaskEventually. Files are deleted after
 * success or after an error whose code is positive and not 100, and are kept for a later event
 * otherwise.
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

public class GameAnalyticsEvent implements EventListener {

    private static final String TAG = "ML[GameAnalyticsEvent]";
    private static final String GAME_MISSION = "GameMission";
    private static final String GAME_ITEM = "GameItem";
    private static final String GAME_VIRTUAL_CURRENCY = "GameVirtualCurrency";
    /**
     * Shared by every save and by onEvent; bounded by the analytics byte and file-count limits.
     */
    private static MLLocalCache sCacheStore = new MLLocalCache(DalvoMex.getSubFileDir("GameAnalyticsCache"), DalvoMex.Constants.MAX_ANALYTICS_CACHE_BYTES, DalvoMex.Constants.MAX_ANALYTICS_CACHE_FILES);

    static {
        // Loading the class registers one listener instance with the analytics service, so onEvent
        // can run only after the class has been touched, for example by a save call.
        GameAnalyticsEvent event = new GameAnalyticsEvent();
        DalvoMex.analyticsService.register(event);
    }

    private static IMLCache.Entry createEntry(String prefix, JSONObject json) {
        // Each entry carries the cache version constant along with the prefix that
        // getRequestObject later finds in the file name.
        IMLCache.Entry entry = IMLCache.Entry.createEntry(prefix, DalvoMex.Constants.VERSION);
        entry.data = json.toString();
        return entry;
    }

    private static File saveEntry(String prefix, JSONObject json) {
        IMLCache.Entry entry = createEntry(prefix, json);
        return sCacheStore.put(entry);
    }

    static void saveMission(JSONObject json) { saveEntry(GAME_MISSION, json); }

    static void saveItem(JSONObject json) {
        saveEntry(GAME_ITEM, json);
    }

    static void saveCurrency(JSONObject json) {
        saveEntry(GAME_VIRTUAL_CURRENCY, json);
    }

    @Override
    public void onEvent(Object o) {
        final List<File> files = sCacheStore.pullAll(DalvoMex.Constants.MAX_BATCH_COUNT);
        if (files == null || files.isEmpty()) return;

        final JSONObject body = getRequestObject(files);
        if (body == null) return;

        final Command command = GameAnalyticsCommandCreator.constructAnalytics(body);
        command.callbackOn(null);
        final TaskEventually eventually = new TaskEventually(new MLCallback<JSONObject>() {
            @Override
            void internalDone(JSONObject returnValue, MLException e) {
                if (e != null) {
                    MLLog.d(TAG, "Unable to send game analytics information.\n" + e.getMessage());
                    // keep the cache for local and network errors so it can be resent later
                    if (e.getCode() <= 0 || e.getCode() == 100)
                        return;
                    MLLog.d(TAG, "Unable to send game analytics information because 400.");
                    // Remaining errors drop the batch, so the same files are not resent.
                    sCacheStore.removeFiles(files);
                    return;
                }
                MLLog.d(TAG, "Complete sending analytics information.");
                sCacheStore.removeFiles(files);
            }
        });
        eventually.setCommand(command);
        eventually.execute();
    }

    private  JSONObject getRequestObject(List<File> files) {
        if (files == null || files.isEmpty()) return null;
        JSONArray missions = new JSONArray();
        JSONArray items = new JSONArray();
        JSONArray currencies = new JSONArray();
        for (File file : files) {
            JSONObject json = FileHandles.absolute(file).tryReadJSONObject();
            // An unreadable file is left out of the body but is still removed with the batch.
            if (json == null) continue;
            String name = file.getName();
            // Names are tested in this order, and a file matching no prefix is left out of the
            // body.
            if (name.contains(GAME_MISSION)) {
                missions.put(json);
            } else if (name.contains(GAME_ITEM)) {
                items.put(json);
            } else if (name.contains(GAME_VIRTUAL_CURRENCY)) {
                currencies.put(json);
            }
        }
        // Only non-empty arrays are added, so if no file was readable an empty object is returned
        // and still posted.
        JSONObject result = new JSONObject();
        if (missions.length() > 0) {
            try {
                result.put(GAME_MISSION, missions);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode game mission error.\n" + e.getMessage());
            }
        }
        if (items.length() > 0) {
            try {
                result.put(GAME_ITEM, items);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode game item error.\n" + e.getMessage());
            }
        }
        if (currencies.length() > 0) {
            try {
                result.put(GAME_VIRTUAL_CURRENCY, currencies);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode game virtual currency error.\n" + e.getMessage());
            }
        }
        return result;
    }
}
