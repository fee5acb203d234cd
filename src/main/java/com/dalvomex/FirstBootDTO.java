/*
 * Collects, for one supplied uuid, the application id, channel, device, network, carrier, app
 * version, language, resolution and SDK version into a map of analytics fields.
 */
package com.dalvomex;

import android.content.Context;
import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.ManifestInfo;

import java.util.HashMap;
import java.util.Map;

class FirstBootDTO extends AnalyticsDTO {

    Map<String, Object> getData(String uuid) {
        Map<String, Object> data = new HashMap<>();
        data.put("uuid", uuid);
        data.put("appId", DalvoMex.getApplicationId());
        data.put("national", DeviceInfo.getNational());
        String channel = MLInstallation.getCurrentAnalyticsChannel();
        // TextUtils.isEmpty treats null and "" alike, so either one throws the channel-not-set-up
        // exception and no map is returned.
        if (TextUtils.isEmpty(channel)) throw MLExceptionHandler.channelNotSetUp();
        data.put("channel", channel);
        data.put("os", DeviceInfo.getDeviceType());
        data.put("osVersion", DeviceInfo.getOSVersion());
        data.put("appUserId", MLInstallation.getCurrentInstallationId());
        // One context serves the five lookups that need it: device id, network, carrier, app
        // version and resolution.
        Context context = DalvoMex.getApplicationContext();
        data.put("deviceId", DeviceInfo.getDeviceId(context));
        data.put("deviceModel", DeviceInfo.getDeviceMode());
        data.put("network", DeviceInfo.getNetwork(context));
        data.put("carrier", DeviceInfo.getCarrier(context));
        data.put("appVersion", ManifestInfo.getAppVersion(context));
        data.put("language", DeviceInfo.getLanguage());
        data.put("resolution", DeviceInfo.getResolution(context));
        data.put("sdkVersion", DalvoMex.SDK_VERSION);
        return data;
    }


}
