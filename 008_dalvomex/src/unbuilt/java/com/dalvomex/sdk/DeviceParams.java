/*
 * Collects one event's device, app and SDK fields into a flat map keyed by parameter name, reading
 * shared state from DalvoMex, MLInstallation, DeviceInfo and ManifestInfo.
 */
package com.dalvomex.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.dalvomex.MLInstallation;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.ManifestInfo;

import java.util.HashMap;
import java.util.Map;

public class DeviceParams extends AnalyticsParamsBuilder {
    public Map<String, Object> buildDeviceParams(String eventUUID) {
        Map params = new HashMap();
        // The caller's UUID ties these params to one event and is stored as given.
        params.put("uuid", eventUUID);

        params.put("appId", DalvoMex.getAppId());
        params.put("national", DeviceInfo.getNational());
        String channel = MLInstallation.getCurrentChannel();
        // An empty or null channel throws before any later field is gathered, so a returned map
        // always carries a channel.
        if (TextUtils.isEmpty(channel)) {
            throw MLExceptionHandler.channelNotSetUp();
        }
        params.put("channel", channel);
        params.put("os", DeviceInfo.getDeviceType());
        
        params.put("osVersion", DeviceInfo.getOSVersion());
        params.put("appUserId", MLInstallation.getCurrentInstallationId());
        // The application context, not an activity, feeds every context-dependent lookup below.
        Context application = DalvoMex.getApplicationContext();
        params.put("deviceId", DeviceInfo.getDeviceId(application));
        params.put("deviceModel", DeviceInfo.getDeviceModel());
        params.put("network", DeviceInfo.getNetwork(application));
        params.put("carrier", DeviceInfo.getCarrier(application));
        params.put("appVersion", ManifestInfo.getAppVersion(application));
        params.put("language", DeviceInfo.getLanguage());
        params.put("resolution", DeviceInfo.getResolution(application));
        params.put("sdkVersion", DalvoMex.sdkVersion);
        return params;
    }
}
