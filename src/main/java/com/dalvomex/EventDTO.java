/*
 * Builds the flat map for one custom event. Instead of getMetaData it collects its own subset of
 * fields: app id, national value, OS, channel and app version, plus the event id, installation,
 * optional user, creation time and attributes. Times go through the inherited getTime, so they are
 * sent in whole seconds rounded up.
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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds a custom-event record (MLAnalytics.logEvent).
 */
public class EventDTO extends AnalyticsDTO {
    /**
     * "count" is set only for a positive duration. userId and userCreateTime are left out when
     * absent, and attrs only appears when non-empty.
     */
    public Map<String, Object> getData(String eventUUID, Context context, String eventId,
                                            long duration, long startTime,
                                            Map<String, String> attributes) {
        
        // This getData overloads, not overrides, the inherited one, so none of getMetaData's
        // device fields are added.
        Map params = new HashMap();
        params.put("uuid", eventUUID);
        params.put("appId", DalvoMex.getApplicationId());
        params.put("national", DeviceInfo.getNational());
        params.put("eventId", eventId);
        params.put("os", DeviceInfo.getDeviceType());
        String userId = MLUser.getCurrentUserId();
        if (userId != null)
            params.put("userId", userId);
        // duration is stored as given, in its own unit, under "count"; zero or a negative value
        // leaves the key out.
        if (duration > 0)
            params.put("count", duration);
        params.put("appUserId", MLInstallation.getCurrentInstallationId());
        Date createdAt = MLInstallation.getCurrentInstallationCreatedAt();
        if (createdAt != null) {
            // Seconds, rounded up: a createdAt of 1500 ms gives 2.
            params.put("userCreateTime", getTime(createdAt.getTime()));
        }
        String channel = MLInstallation.getCurrentAnalyticsChannel();
        // No channel throws here, after the map is partly filled, so nothing is returned.
        if (TextUtils.isEmpty(channel)) {
            throw MLExceptionHandler.channelNotSetUp();
        }
        
        params.put("channel", channel);
        params.put("appVersion", ManifestInfo.getAppVersion(context));
        // startTime in milliseconds becomes whole seconds rounded up, e.g. 1001 gives 2.
        params.put("timestamp", getTime(startTime));
        
        if (attributes != null && !attributes.isEmpty()) {
            // The attribute map is copied into a JSONObject, so later changes to attributes do not
            // reach the record.
            params.put("attrs", new JSONObject(attributes));
        }
        return params;
    }
}
