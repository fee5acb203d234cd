/*
 * Builds the JSON record for four session and account analytics events. Each static factory makes
 * a fresh instance, sets the numeric type and the event name, and calls buildEventJson. That
 * method reads the current channel, user and installation from static SDK state and stamps the
 * record with the inherited currentSeconds. A missing channel throws, and a missing current user
 * makes every factory return null, so callers must handle a null result.
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.sdk.TimeHelper;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

import org.json.JSONObject;

public class TimeLineEventDTO extends TimeHelper {
    /**
     * 事件名称.
     */
    private String eventName;
    /**
     * 事件类型.
     */
    private int eventType;

    /**
     * 会话启动事件.
     */
    static JSONObject sessionStartEvent() {
        TimeLineEventDTO dto = new TimeLineEventDTO();
        // The type code and the name always travel as a pair: 3 with "sessionStart", 0 with
        // "signup", 1 with "login" and 2 with "logout".
        dto.eventType = 3;
        dto.eventName = "sessionStart";
        return dto.buildEventJson();
    }

    /**
     * 注册事件.
     */
    static JSONObject signupEvent() {
        TimeLineEventDTO dto = new TimeLineEventDTO();
        dto.eventType = 0;
        dto.eventName = "signup";
        return dto.buildEventJson();
    }

    /**
     * 登录事件.
     */
    static JSONObject loginEvent() {
        TimeLineEventDTO dto = new TimeLineEventDTO();
        dto.eventType = 1;
        dto.eventName = "login";
        return dto.buildEventJson();
    }

    /**
     * 登出事件.
     */
    static JSONObject logoutEvent() {
        TimeLineEventDTO dto = new TimeLineEventDTO();
        dto.eventType = 2;
        dto.eventName = "logout";
        return dto.buildEventJson();
    }

    /**
     * The channel is checked before the user, so a missing channel throws even when nobody is
     * logged in. Null comes back only when a channel exists but MLUser has no current object id.
     * For example, with channel "store" and no current user, the result is null.
     */
    JSONObject buildEventJson() {
        String channel = MLInstallation.getCurrentChannel();
        if (channel == null) {
            throw MLExceptionHandler.channelNotSetUp();
        }
        Context context = DalvoMex.getApplicationContext();
        String userId = MLUser.getCurrentObjectId();
        if (userId == null) {
            return null;
        }
        String appUserId = MLInstallation.getCurrentInstallationId();
        // Each call gets a new uuid. The single eventName is written under three keys, so
        // loginEvent yields eventId, eventName and eventNickName all set to "login", with
        // eventType 1.
        JSONObject eventJson = new JSONBuilder()
                .putAlways("uuid", MLUtils.getUUID())
                .putAlways("appId", DalvoMex.getAppId())
                .putAlways("userId", userId)
                .putAlways("appUserId", appUserId)
                .putAlways("deviceId", DeviceInfo.getDeviceId(context))
                .putAlways("channel", channel)
                .putAlways("appVersion", ManifestInfo.getAppVersion(context))
                .putAlways("os", DeviceInfo.getOSVersion())
                .putAlways("eventType", eventType)
                .putAlways("eventId", eventName)
                .putAlways("eventName", eventName)
                .putAlways("eventNickName", eventName)
                .putAlways("deviceModel", DeviceInfo.getDeviceModel())
                .putAlways("timestamp", currentSeconds())
                .putAlways("national", DeviceInfo.getNational())
                .build();
        return eventJson;
    }
}
