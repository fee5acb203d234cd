/*
 * Turns device, app, user and timing facts into flat maps for analytics upload. getMetaData
 * gathers the fields every record shares, getData copies a map and adds the record's uuid and
 * duration, and buildParams chains the two. Every time value goes through getTime, which turns
 * milliseconds into whole seconds rounded up.
 */
package com.dalvomex;

import android.content.Context;
import android.text.TextUtils;

import com.dalvomex.MLInstallation;
import com.dalvomex.MLUser;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.ManifestInfo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the analytics records: the device and app metadata shared by session, page and event
 * records, plus the per-record uuid and duration.
 */
class AnalyticsDTO {

    /**
     * Throws before anything is returned when channel is null or empty. userId is left out when
     * MLUser gives no current id, while every other key is always present.
     */
    Map<String, Object> getMetaData(Context context, Boolean upgrade, Boolean push, long startTime, String channel) {
        Map<String, Object> params = new HashMap<>();

        params.put("appId", DalvoMex.getApplicationId());
        params.put("national", DeviceInfo.getNational());
        if (TextUtils.isEmpty(channel)) {
            throw MLExceptionHandler.channelNotSetUp();
        }
        params.put("channel", channel);
        params.put("os", DeviceInfo.getDeviceType());
        params.put("osVersion", DeviceInfo.getOSVersion());
        params.put("deviceId", DeviceInfo.getDeviceId(context));
        params.put("language", DeviceInfo.getLanguage());
        params.put("network", DeviceInfo.getNetwork(context));
        params.put("carrier", DeviceInfo.getCarrier(context));
        params.put("resolution", DeviceInfo.getResolution(context));
        params.put("deviceModel", DeviceInfo.getDeviceModel());
        params.put("sdkVersion", DalvoMex.SDK_VERSION);
        params.put("appVersion", ManifestInfo.getAppVersion(context));
        String userId = MLUser.getCurrentUserId();
        if (userId != null) {
            params.put("userId", userId);
        }
        // A null flag is sent as false, as is push below.
        params.put("upgrade", isTrue(upgrade));
        params.put("push", isTrue(push));
        // startTime arrives in milliseconds and is stored in seconds.
        params.put("startTime", getTime(startTime));
        params.put("appUserId", MLInstallation.getCurrentInstallationId());

        return params;
    }

    Map<String, Object> buildParams(String openUdid, Context context, long timestamp, long duration, Boolean upgrade,
                                    Boolean push, String channel) {
        return getData(openUdid, duration, getMetaData(context, upgrade, push, timestamp, channel));
    }

    Map<String, Object> getData(String openUdid, long duration, Map<String, Object> params) {
        // Copies the input, so the caller's map, such as the one from getMetaData, is left
        // unchanged.
        params = new HashMap<>(params);
        params.put("uuid", openUdid);
        params.put("duration", getTime(duration));
        return params;
    }

    long getTime(long milliseconds) {
        BigDecimal base = new BigDecimal(milliseconds);
        // A BigDecimal built from a long has scale 0, so the quotient is a whole number rounded
        // toward positive infinity: 1500 gives 2, 1000 gives 1, 0 gives 0, -1500 gives -1.
        BigDecimal div = base.divide(new BigDecimal(1000), BigDecimal.ROUND_CEILING);
        return div.longValue();
    }

    boolean isTrue(Boolean b) {
        return b != null && b ? true : false;
    }
}
