/*
 * Turns one purchase, use or system reward of a game item into a JSON record for game analytics.
 * Each static factory fills a fresh instance and calls toJSON, which adds the session, app,
 * channel, installation and user context. The three kinds differ only in the operateType code and
 * in which optional fields they set.
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONDelegate;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

import org.json.JSONObject;

class GameItem extends EventuallyDTO {

    private static final String UUID = "uuid";
    private static final String SESSION_ID = "sessionId";
    private static final String APP_ID = "appId";
    private static final String CHANNEL = "channel";
    private static final String APP_VERSION = "appVersion";
    private static final String INSTALLATION_ID = "installationId";
    private static final String USER_ID = "userId";
    private static final String ITEM_ID = "itemId";
    private static final String TYPE = "type";
    private static final String NUMBER = "number";
    private static final String VIRTUAL_CURRENCY_AMOUNT = "virtualCurrencyAmount";
    private static final String OPERATE_TYPE = "operateType";
    private static final String REASON = "reason";
    private static final String MISSION_ID = "mission";

    /**
     * Codes sent as operateType: "0" from onPurchase, "1" from onUse, "2" from onSystemReward.
     */
    private static final String OPERATE_BUY = "0";
    private static final String OPERATE_USE = "1";
    private static final String OPERATE_REWARD = "2";

    private String sessionId;
    private String itemId;
    private String type;
    private int number;
    /**
     * Left at 0 unless onPurchase sets it.
     */
    private long virtualCurrencyAmount;
    private String operateType;
    /**
     * Set only by onSystemReward; the other factories leave it null.
     */
    private String reason;
    private String missionId;

    static JSONObject onPurchase(String itemId, String type, int number, long virtualCurrencyAmount, String sessionId,
                                 String missionId) {
        GameItem item = new GameItem();
        item.sessionId = sessionId;
        item.itemId = itemId;
        item.type = type;
        item.number = number;
        item.virtualCurrencyAmount = virtualCurrencyAmount;
        item.operateType = OPERATE_BUY;
        item.missionId = missionId;
        return item.toJSON();
    }

    static JSONObject onUse(String itemId, String type, int number, String sessionId, String missionId) {
        GameItem item = new GameItem();
        item.sessionId = sessionId;
        item.itemId = itemId;
        item.type = type;
        item.number = number;
        item.operateType = OPERATE_USE;
        item.missionId = missionId;
        return item.toJSON();
    }

    static JSONObject onSystemReward(String itemId, String type, int number, String reason, String sessionId,
                                     String missionId) {
        GameItem item = new GameItem();
        item.sessionId = sessionId;
        item.itemId = itemId;
        item.type = type;
        item.number = number;
        item.operateType = OPERATE_REWARD;
        item.missionId = missionId;
        item.reason = reason;
        return item.toJSON();
    }

    @Override
    JSONObject toJSON() {
        String channel = MLInstallation.getCurrentAnalyticsChannel();
        // Only a null channel throws; unlike the first-boot data, an empty string is accepted.
        if (channel == null) throw MLExceptionHandler.channelNotSetUp();
        final Context context = DalvoMex.getApplicationContext();
        // Read while the factory runs toJSON, so the record names whoever is the current user at
        // that moment.
        final String userId = MLUser.getCurrentUserId();
        // Every key goes through putAlways, so the record has the same keys for all three kinds;
        // the mission id is sent under the key "mission", and uuid comes from MLUtils.getUUID on
        // each call.
        return new JSONDelegate()
                .putAlways(UUID, MLUtils.getUUID())
                .putAlways(SESSION_ID, sessionId)
                .putAlways(APP_ID, DalvoMex.getApplicationId())
                .putAlways(CHANNEL, channel)
                .putAlways(APP_VERSION, ManifestInfo.getAppVersion(context))
                .putAlways(INSTALLATION_ID, MLInstallation.getCurrentInstallationId())
                .putAlways(USER_ID, userId)
                .putAlways(ITEM_ID, itemId)
                .putAlways(TYPE, type)
                .putAlways(NUMBER, number)
                .putAlways(VIRTUAL_CURRENCY_AMOUNT, virtualCurrencyAmount)
                .putAlways(OPERATE_TYPE, operateType)
                .putAlways(REASON, reason)
                .putAlways(MISSION_ID, missionId)
                .build();
    }
}
