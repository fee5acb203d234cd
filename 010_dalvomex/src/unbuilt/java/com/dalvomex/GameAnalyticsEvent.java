/*
 * Caches game analytics records for missions, items and virtual currency as files and uploads them
 * in batches. Loading the class builds its cache and registers one instance with
 * DalvoMex.analyticsService, so the first call to any save method also enrolls it as a listener.
 * Each onEvent pulls cached files, getRequestObject groups them by the type key in each file name,
 * and a TaskEventually sends them. Sent batches, and batches rejected with certain error codes,
 * are removed from the cache.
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

    private static MLLocalCache sCacheStore;

    static {
        // The cache is built before the instance is registered, so a listener call finds it
        // already in place.
        sCacheStore = new MLLocalCache(DalvoMex.getSubFileDir("GameAnalyticsCache"),5 * 1024 * 1024,500);

        GameAnalyticsEvent event = new GameAnalyticsEvent();
        DalvoMex.analyticsService.register(event);
    }

    private static ILCCache.Entry createEntry(String op, JSONObject jsonObject) {
        // Uses the two-argument createEntry, unlike AnalyticsEvent, and stores the record as its
        // JSON text.
        ILCCache.Entry entry = ILCCache.Entry.createEntry(op,"2.0");
        entry.data = jsonObject.toString();
        return entry;
    }

    private static File saveEntry(String op, JSONObject jsonObject) {
        ILCCache.Entry entry = createEntry(op, jsonObject);
        return sCacheStore.put(entry);
    }

    static void saveMission(JSONObject jsonObject){
        saveEntry(GAME_MISSION,jsonObject);
    }

    static void saveItem(JSONObject jsonObject){
        saveEntry(GAME_ITEM,jsonObject);
    }

    static void saveCurrency(JSONObject jsonObject){
        saveEntry(GAME_VIRTUAL_CURRENCY,jsonObject);
    }


    @Override
    public void onEvent(Object data) {
        // Same batch flow as AnalyticsEvent.onEvent; the final list lets the callback remove
        // exactly the pulled batch.
        final List<File> files = sCacheStore.pullAll(50);
        if (files == null || files.isEmpty()) {
            return;
        }
        JSONObject requestObject = getRequestObject(files);

        if(requestObject == null)
            return;

        Command command = GameAnalyticsCommandCreator.constructAnalytics(requestObject);
        command.callbackOn(null);

        TaskEventually taskEventually = new TaskEventually(new MLCallback<JSONObject>() {
            @Override
            void internalDone(JSONObject returnValue, MLException e) {
                if (e != null) {
                    MLLog.d(TAG, "Unable to send game analytics information.\n" + e.getMessage());
                    // A positive code other than 100 drops the batch; code 100, or a code of zero
                    // or below, leaves it cached for a later pass.
                    if(e.getCode() > 0 && e.getCode() != 100 ){
                        MLLog.d(TAG, "Unable to send game analytics information because 400.");
                        sCacheStore.removeFiles(files);
                    }
                    return;
                }
                MLLog.d(TAG, "Complete sending analytics information.");
                // Removes every pulled file, including unreadable or unmatched ones that
                // getRequestObject skipped.
                sCacheStore.removeFiles(files);
            }
        });

        taskEventually.setCommand(command);

        taskEventually.execute();
    }


    /**
     * Returns null on empty input. An unreadable file, like a file matching none of the
     * names, is left out.
     */
    private JSONObject getRequestObject(final List<File> files){
        if (files == null || files.isEmpty()) {
            return null;
        }

        JSONArray missions = new JSONArray();
        JSONArray items    = new JSONArray();
        JSONArray currencys = new JSONArray();

        for (final File file : files) {
            JSONObject jsonObject = FileHandles.absolute(file).tryReadJSONObject();
            // Unlike AnalyticsEvent, an unreadable file is not removed here; it leaves the cache
            // only when onEvent removes the whole batch.
            if (jsonObject == null) {
                continue;
            }
            String fileName = file.getName();
            // First match wins, in the order GameMission, GameItem, GameVirtualCurrency.
            if (fileName.contains(GAME_MISSION)) {
                missions.put(jsonObject);
            } else if (fileName.contains(GAME_ITEM)) {
                items.put(jsonObject);
            } else if (fileName.contains(GAME_VIRTUAL_CURRENCY)) {
                currencys.put(jsonObject);
            }
        }

        // Only non-empty arrays become keys: three missions and no items give {"GameMission":[3
        // records]}. The result is an empty object when nothing parsed or matched.
        JSONObject requestObject = new JSONObject();
        if(missions.length() > 0){
            try {
                requestObject.put(GAME_MISSION,missions);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode game mission error.\n" + e.getMessage());
            }
        }
        if(items.length() > 0){
            try {
                requestObject.put(GAME_ITEM,items);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode game item error.\n" + e.getMessage());
            }
        }
        if(currencys.length() > 0){
            try {
                requestObject.put(GAME_VIRTUAL_CURRENCY,currencys);
            } catch (JSONException e) {
                MLLog.e(TAG, "Unable to encode game virtual currency error.\n" + e.getMessage());
            }
        }
        return requestObject;
    }
}
