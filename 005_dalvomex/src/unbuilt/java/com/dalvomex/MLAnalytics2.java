/*
 * Builds track-style event records and caches them through AnalyticsEvent2, then decides when to
 * flush them. Each record is a map holding an id from MLUtils.getUUID(), a timestamp, type
 * "track", the event name, and a "properties" map. In logEvent and logEvents that map starts from
 * device and app fields, with the caller's values laid over it. After caching, enqueueEvent either
 * flushes DalvoMex.eventDispatcher at once or, in an automatic tracking mode, sets
 * isNeedExecuteEvent so that MLAnalytics flushes when an activity is destroyed. The Context used
 * for the device fields is read once, when the class loads.
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.Installation;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class MLAnalytics2 {

    private static Context appContext;

    static {
        // Captured once when the class loads. DalvoMex must already hold the application context at
        // that point.
        appContext = DalvoMex.getApplicationContext();
    }

    private MLAnalytics2() {
    }

    private static boolean isDisabled() {
        return !DalvoMex.config.analyticsEnable;
    }

    /**
     * When analytics is on, attribute must be non-null because buildTrackEvent walks its keys.
     * When analytics is off, nothing is cached and enqueueEvent is skipped.
     */
    public static void logEvent(String eventId, final Map<String, Object> attribute) {
        HashMap<String, Object> hashMap = buildTrackEvent(eventId, attribute);
        if (hashMap != null) {
            sendEvent(hashMap);
            MLAnalytics2.enqueueEvent();
        }

    }

    private static HashMap<String, Object> buildTrackEvent(String eventId, final Map<String, Object> attribute) {
        // Asserting before the disabled check makes a null eventId throw even when analytics is
        // off.
        Validator.assertNotNull(eventId, "EventId");
        if (isDisabled()) {
            return null;
        }
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("distinct_id", MLUtils.getUUID());
        hashMap.put("time", System.currentTimeMillis());
        hashMap.put("type", "track");
        hashMap.put("event", eventId);

        HashMap<String, Object> attributesObj = new HashMap<String, Object>();
        attributesObj.put("_manufacturer", DeviceInfo.getDeviceManufacturer());
        attributesObj.put("_model", DeviceInfo.getDeviceModel());
        attributesObj.put("_carrier", DeviceInfo.getCarrier(appContext));
        attributesObj.put("_network_type", DeviceInfo.getNetwork(appContext));
        attributesObj.put("_lib_version", DalvoMex.sdkVersion);
        attributesObj.put("_os", "android");
        attributesObj.put("_os_version", DeviceInfo.getOSVersion());
        attributesObj.put("_app_version", DeviceInfo.getAppVersionName(appContext));
        // true only when getNetwork returns exactly "wifi".
        attributesObj.put("_wifi", DeviceInfo.getNetwork(appContext).equals("wifi"));
        attributesObj.put("_screen_width", DeviceInfo.getWidth(appContext));
        attributesObj.put("_screen_height", DeviceInfo.getHeight(appContext));
        attributesObj.put("_installation_id", Installation.id(appContext));

        // Caller values override the defaults, except null values for default keys
        for (String key : attribute.keySet()) {
            // Example: the defaults hold _os "android", and the caller passes {_os: "ios", _model:
            // null, level: 3}. The result has _os "ios", keeps the device _model, and adds level
            // 3. A new key with a null value is stored as null.
            if (attributesObj.containsKey(key)) {
                if (attribute.get(key) != null) {
                    attributesObj.put(key, attribute.get(key));
                }
            } else {
                attributesObj.put(key, attribute.get(key));
            }

        }
        hashMap.put("properties", attributesObj);
        return hashMap;
    }

    /**
     * Each element becomes a separate record with the same eventId. A null element throws in
     * buildTrackEvent when analytics is on. A null or empty list returns before enqueueEvent.
     * Otherwise one enqueueEvent runs after the loop, even when analytics is off.
     */
    public static void logEvents(final String eventId, final List<Map<String, Object>> attributes) {
        if (attributes == null) return;
        if (attributes.size() == 0) return;
        for (int i = 0; i < attributes.size(); i++) {
            Map<String, Object> attribute = attributes.get(i);
            HashMap<String, Object> hashMap = buildTrackEvent(eventId, attribute);
            if (hashMap != null) {
                MLAnalytics2.sendEvent(hashMap);
            }
        }
        MLAnalytics2.enqueueEvent();
    }

    /**
     * Set by enqueueEvent in automatic mode, cleared by executeEvent, and read by MLAnalytics in
     * onActivityDestroyed.
     */
    public static boolean isNeedExecuteEvent = false;

    public static void enqueueEvent() {
        // With automatic tracking the events are sent when an activity is destroyed
        if (DalvoMex.config.analyticsEnable &&
                DalvoMex.config.autoTrackStrategy != 3) {
            // With analytics on and a strategy such as 1 or 2, nothing is flushed now. When
            // analytics is off or the strategy is 3, the else branch flushes at once.
            isNeedExecuteEvent = true;
        } else {
            MLAnalytics2.executeEvent();
        }
    }

    public static void executeEvent() {
        DalvoMex.eventDispatcher.flush();
        // The flag is cleared only after flush returns, so a flush that throws leaves it set for
        // the next destroy.
        isNeedExecuteEvent = false;
    }

    private static void sendEvent(final Map<String, Object> attribute) {
        JSONObject boundle = null;
        // Wraps the map in a JSONObject and caches it under the customEvent tag in
        // AnalyticsEvent2, whose onEvent uploads it.
        boundle = new JSONObject(attribute);
        AnalyticsEvent2.onCustomEvent(boundle);
    }

    public static void logEventCustom(String eventId, final Map<String, Object> attribute) {
        Validator.assertNotNull(eventId, "EventId");
        if (isDisabled()) {
            return;
        }
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("distinct_id", MLUtils.getUUID());
        hashMap.put("time", System.currentTimeMillis());
        hashMap.put("type", "track");
        hashMap.put("event", eventId);
        // Unlike logEvent, properties is only the caller's map as given, with no device fields
        // added.
        hashMap.put("properties", attribute);
        AnalyticsEvent2.onCustomEvent(new JSONObject(hashMap));
        MLAnalytics2.enqueueEvent();
    }

    public static void logEvent(String event) {
        Validator.assertNotNull(event, "EventId");
        if (isDisabled()) {
            return;
        }

        // Produces the same record as logEvent(event, attribute) with an empty map: the default
        // device fields only.
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("distinct_id", MLUtils.getUUID());
        hashMap.put("time", System.currentTimeMillis());
        hashMap.put("type", "track");
        hashMap.put("event", event);
        HashMap<String, Object> attribute = new HashMap<String, Object>();
        attribute.put("_manufacturer", DeviceInfo.getDeviceManufacturer());
        attribute.put("_model", DeviceInfo.getDeviceModel());
        attribute.put("_carrier", DeviceInfo.getCarrier(appContext));
        attribute.put("_network_type", DeviceInfo.getNetwork(appContext));
        attribute.put("_lib_version", DalvoMex.sdkVersion);
        attribute.put("_os", "android");
        attribute.put("_os_version", DeviceInfo.getOSVersion());
        attribute.put("_app_version", DeviceInfo.getAppVersionName(appContext));
        attribute.put("_wifi", DeviceInfo.getNetwork(appContext).equals("wifi"));
        attribute.put("_screen_width", DeviceInfo.getWidth(appContext));
        attribute.put("_screen_height", DeviceInfo.getHeight(appContext));
        attribute.put("_installation_id", Installation.id(appContext));
        hashMap.put("properties", attribute);
        AnalyticsEvent2.onCustomEvent(new JSONObject(hashMap));
        MLAnalytics2.enqueueEvent();
    }

}
