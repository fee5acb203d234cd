/*
 * Builds one-off virtual-currency analytics records as JSON, with no state shared between calls.
 * Each factory fills a fresh instance and serializes it at once. The factories differ in
 * operateType, which is "0" for createWithAmount, "1" for createDeduction and "2" for
 * createAdjustment, and in which optional fields they set.
 */
package com.dalvomex.sdk;

import android.content.Context;

import com.dalvomex.MLInstallation;
import com.dalvomex.MLUser;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

import org.json.JSONObject;

public class VirtualCurrencyLog extends TimeHelper{
    private String sessionId;
    private String itemId;
    private String type;
    private int number;
    /**
     * Set only by createWithAmount; the other factories leave it at 0 in the output.
     */
    private long virtualCurrencyAmount;
    private String operateType;
    /**
     * Set only by createAdjustment; otherwise it stays null.
     */
    private String reason;
    private String mission;

    VirtualCurrencyLog() {}

    /**
     * The only factory that records a currency amount alongside the item count.
     */
    public static JSONObject createWithAmount(String itemId, String type, int number, long virtualCurrencyAmount, String sessionId, String mission) {
        VirtualCurrencyLog virtualCurrencyLog = new VirtualCurrencyLog();
        virtualCurrencyLog.sessionId = sessionId;
        virtualCurrencyLog.itemId = itemId;
        virtualCurrencyLog.type = type;
        virtualCurrencyLog.number = number;
        virtualCurrencyLog.virtualCurrencyAmount = virtualCurrencyAmount;
        virtualCurrencyLog.operateType = "0";
        virtualCurrencyLog.mission = mission;
        return virtualCurrencyLog.toJson();
    }

    public static JSONObject createDeduction(String itemId, String type, int number, String sessionId, String mission) {
        VirtualCurrencyLog virtualCurrencyLog = new VirtualCurrencyLog();
        virtualCurrencyLog.sessionId = sessionId;
        virtualCurrencyLog.itemId = itemId;
        virtualCurrencyLog.type = type;
        virtualCurrencyLog.number = number;
        virtualCurrencyLog.operateType = "1";
        virtualCurrencyLog.mission = mission;
        return virtualCurrencyLog.toJson();
    }

    /**
     * The only factory that records a reason.
     */
    public static JSONObject createAdjustment(String itemId, String type, int number, String reason, String sessionId, String mission) {
        VirtualCurrencyLog virtualCurrencyLog = new VirtualCurrencyLog();
        virtualCurrencyLog.sessionId = sessionId;
        virtualCurrencyLog.itemId = itemId;
        virtualCurrencyLog.type = type;
        virtualCurrencyLog.number = number;
        virtualCurrencyLog.operateType = "2";
        virtualCurrencyLog.mission = mission;
        virtualCurrencyLog.reason = reason;
        return virtualCurrencyLog.toJson();
    }

    /**
     * Throws channelNotSetUp before building anything when no channel is set. Installation, user,
     * app id and app version come from SDK state at call time. Each record gets its own uuid and
     * timestamp, so two identical calls still produce distinct records.
     */
    JSONObject toJson() {
        String channel = MLInstallation.getCurrentChannel();
        if (channel == null) {
            throw MLExceptionHandler.channelNotSetUp();
        }
        Context context = DalvoMex.getApplicationContext();
        String userId = MLUser.getCurrentObjectId();
        return new JSONBuilder()
                .putAlways("uuid", MLUtils.getUUID())
                .putAlways("sessionId", sessionId)
                .putAlways("appId", DalvoMex.getAppId())
                .putAlways("channel", channel)
                .putAlways("appVersion", ManifestInfo.getAppVersion(context))
                .putAlways("installationId", MLInstallation.getCurrentInstallationId())
                .putAlways("userId", userId)
                .putAlways("itemId", itemId)
                .putAlways("type", type)
                .putAlways("number", number)
                .putAlways("virtualCurrencyAmount", virtualCurrencyAmount)
                .putAlways("operateType", operateType)
                .putAlways("reason", reason)
                .putAlways("mission", mission)
                .putAlways("timestamp", currentSeconds())
                .build();
    }
}
