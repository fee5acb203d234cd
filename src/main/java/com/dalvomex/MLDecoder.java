/*
 * Walks a parsed JSON value recursively. Arrays and plain objects are rebuilt element by element
 * through decode, so typed values nested anywhere inside are converted too. One shared instance
 * serves all callers, and getObject is the hook a subclass overrides to change how pointers
 * resolve. Malformed operation or geo point data surfaces as the SDK's parse error rather than as
 * a JSONException.
 */
package com.dalvomex;

import android.util.Base64;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.MLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns JSON from the server back into SDK values, the inverse of MLEncoder: typed objects
 * ("__type" Date, Bytes, File, GeoPoint, Pointer, Object, Relation) become their classes,
 * operations ("__op") become FieldOperations, other JSON objects become Maps and arrays Lists.
 */
class MLDecoder {
    /**
     * Holds no state of its own, so one shared instance serves every caller.
     */
    private static final MLDecoder INSTANCE = new MLDecoder();

    public static MLDecoder get() {
        return INSTANCE;
    }

    /**
     * Protected so that a subclass can override getObject.
     */
    protected MLDecoder() {
    }

    /**
     * The object a pointer stands for; by default a new object that has only its objectId.
     */
    MLObject getObject(String className, String objectId) {
        return MLObject.createWithoutData(className, objectId);
    }

    /**
     * Checks run in a fixed order: arrays, then non-objects, then "__op", then "__type". An object
     * that has both keys is read as an operation.
     */
    public Object decode(Object object) {
        if (object instanceof JSONArray) {
            return convertJSONArrayToList((JSONArray) object);
        }
        // Strings, numbers, booleans, JSONObject.NULL and a Java null come back unchanged.
        if (!(object instanceof JSONObject)) {
            return object;
        }
        JSONObject json = (JSONObject) object;

        String opString = json.optString("__op", null);
        if (opString != null) {
            try {
                return MLFieldOperations.decode(json, this);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }

        String typeString = json.optString("__type", null);
        if (typeString == null) {
            return convertJSONObjectToMap(json);
        }

        if (typeString.equals("Date")) {
            String iso = json.optString("iso");
            return MLUtils.stringToDate(iso);
        }

        if (typeString.equals("Bytes")) {
            String base64 = json.optString("base64");
            // The result is a plain byte array.
            return Base64.decode(base64, Base64.NO_WRAP);
        }

        if (typeString.equals("Pointer")) {
            // Goes through getObject, so a subclass decides which object a pointer becomes.
            return getObject(json.optString("className"), json.optString("objectId"));
        }

        if (typeString.equals("File")) {
            return new MLFile(json.optString("name"), json.optString("url"));
        }

        if (typeString.equals("GeoPoint")) {
            double latitude, longitude;
            try {
                // Unlike the other types, latitude and longitude are required: getDouble throws
                // when either is missing or not numeric.
                latitude = json.getDouble("latitude");
                longitude = json.getDouble("longitude");
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
            return new MLGeoPoint(latitude, longitude);
        }

        // Every key except "__type" is copied, so className, objectId and the object's own fields,
        // when sent, all reach fromJSON.
        if (typeString.equals("Object")) {
            JSONObject data = new JSONObject();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("__type")) {
                    try {
                        data.put(key, json.get(key));
                    } catch (JSONException e) {
                        throw MLExceptionHandler.parseJsonError(e);
                    }
                }
            }
            return MLObject.fromJSON(data, null, true);
        }

        if (typeString.equals("Relation")) {
            // Only the class name is kept; a missing className gives null.
            return new MLRelation<MLObject>(json.optString("className", null));
        }

        // An unknown type is kept as a plain map.
        return convertJSONObjectToMap(json);
    }

    /**
     * Keeps element order, and a nested array becomes a nested List.
     */
    List<Object> convertJSONArrayToList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); ++i) {
            list.add(decode(array.opt(i)));
        }
        return list;
    }

    /**
     * Uses a HashMap, so key order is not kept. For an unknown type, "__type" stays in the map as
     * an ordinary key.
     */
    Map<String, Object> convertJSONObjectToMap(JSONObject object) {
        Map<String, Object> outputMap = new HashMap<String, Object>();
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value = object.opt(key);
            outputMap.put(key, decode(value));
        }
        return outputMap;
    }
}
