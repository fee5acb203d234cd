/*
 * Builds a JSONObject through chained put calls that each decide whether a value is worth storing:
 * null values, null or empty maps and objects, and non-positive longs are skipped, so the key is
 * left out. Every put method returns the same delegate, so calls chain and end in build,
 * buildString or toString. wrap can start the builder from an existing map. An encoding failure is
 * rethrown as MLExceptionHandler.encodeJsonError, except in putIfAvailable, which only logs it and
 * carries on.
 */
package com.dalvomex.utils;

import com.dalvomex.MLLog;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONDelegate {
    /**
     * Starts empty, so a delegate made by new or by wrap(null) has length 0.
     */
    private JSONObject jsonObject = new JSONObject();

    public static JSONDelegate wrap(Map<?, ?> map) {
        JSONDelegate jsonDelegate = new JSONDelegate();
        // A null map (e.g. a payment without extras) gives an empty builder.
        if (map != null) {
            jsonDelegate.jsonObject = new JSONObject(map);
        }
        return jsonDelegate;
    }

    public int length() {
        return jsonObject.length();
    }

    public JSONDelegate putIfNotNull(String key, Object value) {
        try {
            if (value == null)
                return this;
            jsonObject.put(key, value);
        } catch (JSONException e) {
            // Realistically, this will never happen
            throw MLExceptionHandler.encodeJsonError(key, e);
        }

        return this;
    }

    /**
     * Unlike the other put methods, a JSONException here is only logged under the caller's TAG, so
     * the key is dropped and the chain goes on.
     */
    public JSONDelegate putIfAvailable(String TAG, String key, Object value) {
        try {
            if (value == null)
                return this;

            jsonObject.put(key, value);
        } catch (JSONException e) {
            // Realistically, this will never happen
            MLLog.e(TAG, "Unable to encode " + key);
        }
        return this;
    }

    public JSONDelegate putIfNotEmpty(String key, Map<?, ?> map) {
        try {
            // Skipping an empty map leaves the key absent instead of holding {}.
            if (map == null || map.isEmpty())
                return this;
            jsonObject.put(key, map);
        } catch (JSONException e) {
            // Realistically, this will never happen
            throw MLExceptionHandler.encodeJsonError(key, e);
        }

        return this;
    }

    /**
     * The parameter shadows the field, which is why the put below has to name this.jsonObject.
     */
    public JSONDelegate putIfNotEmpty(String key, JSONObject jsonObject) {
        try {
            if (jsonObject == null || jsonObject.length() == 0)
                return this;
            this.jsonObject.put(key, jsonObject);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(key, e);
        }

        return this;
    }

    public JSONDelegate putIfLargerThanZero(String key, long value) {
        try {
            // Zero counts as absent: 0 or -3 leaves the key out, while 5 stores "key": 5.
            if (value <= 0)
                return this;
            jsonObject.put(key, value);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(key, e);
        }

        return this;
    }

    /**
     * No null check here; under org.json a null value removes any existing mapping for the key
     * instead of storing JSON null.
     */
    public JSONDelegate putAlways(String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(key, e);
        }

        return this;
    }

    /**
     * Returns the delegate's own object, so later puts on this delegate still show up in it.
     */
    public JSONObject build() {
        return jsonObject;
    }

    public String buildString() {
        return MLUtils.getString(jsonObject);
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
