/*
 * Turns SDK values into the JSON the REST API expects. encode is the single dispatcher: it checks
 * a value's runtime type in a fixed order and hands dates, bytes, files and geo points to the
 * typed helpers here, each of which wraps the value in a JSONObject tagged with a "__type" field.
 * Maps, lists and JSON containers are rebuilt by recursing into encode for every element. Related
 * objects, relations, field operations and relation constraints are encoded through the caller's
 * MLObjectEncodingStrategy, which is passed down unchanged on every recursive call.
 */
package com.dalvomex;

import android.text.TextUtils;
import android.util.Base64;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.MLUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MLEncoder {

    private MLEncoder() {
    }

    /**
     * Encodes each MLObject of the set through encode, so each element becomes whatever the
     * strategy's encodeRelatedObject returns; the array follows the set's iteration order and an
     * empty set yields an empty array.
     */
    public static JSONArray convertSetToJSONArray(Set<MLObject> set, MLObjectEncodingStrategy encoder) throws JSONException {
        JSONArray array = new JSONArray();
        for (MLObject obj : set) {
            array.put(encode(obj, encoder));
        }
        return array;
    }

    /**
     * Encodes a date in the format specified by REST API.
     *
     * @param date The date to be encoded.
     * @return An encoded time.
     */
    public static JSONObject encodeDate(Date date) {
        JSONObject json = new JSONObject();
        String iso = MLUtils.dateToString(date);
        try {
            // A JSONException here is rethrown unchecked, so encodeDate declares no throws clause,
            // unlike encodeFile.
            json.put("__type", "Date");
            json.put("iso", iso);
        } catch (JSONException e) {
            // This should not happen.
            throw new RuntimeException(e);
        }
        return json;
    }

    /**
     * Encodes a base64 byte array with typed information that the server can understand.
     *
     * @param bytes The bytes to be encoded.
     * @return An encoded JSONObject containing base64 value and type info.
     */
    public static JSONObject encodeBase64(byte[] bytes) {
        JSONObject json = new JSONObject();
        try {
            json.put("__type", "Bytes");
            // Base64.DEFAULT inserts line breaks into long output, and the text is stored exactly
            // as the Android encoder returns it.
            json.put("base64", Base64.encodeToString(bytes, Base64.DEFAULT));
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("Bytes", e);
        }
        return json;
    }

    /**
     * Encodes a file information into json object.
     *
     * @param file The file to be encoded.
     * @return An encoded JSONObject containing url and name.
     */
    public static JSONObject encodeFile(MLFile file) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__type", "File");
        json.put("name", file.getName());
        String url = file.getUrl();
        // Only a file with a server URL can be referenced, so an unsaved MLFile, whose url is
        // still null or empty, ends encoding with IllegalStateException; the name was already put,
        // but the partial object is discarded.
        if(TextUtils.isEmpty(url)) {
            throw new IllegalStateException("Unable to encode an unsaved MLFile.");
        }
        json.put("url", url);
        return json;
    }

    /**
     * Encodes a geopoint into json object with data and type info.
     *
     * @param geoPoint The geopoint to be encoded.
     * @return An encoded JSONObject.
     */
    public static JSONObject encodeGeoPoint(MLGeoPoint geoPoint) {
        JSONObject json = new JSONObject();
        try {
            json.put("__type", "GeoPoint");
            json.put("latitude", geoPoint.getLatitude());
            json.put("longitude", geoPoint.getLongitude());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("GeoPoint", e);
        }
        return json;
    }

    public static Object encode(Object object, MLObjectEncodingStrategy encoder) {
        try {
            // The checks run in order and the first match wins; MLObject is tested first, so any
            // MLObject goes through the strategy rather than another branch.
            if (object instanceof MLObject) {
                return encoder.encodeRelatedObject((MLObject) object);
            }

            if (object instanceof MLQuery) {
                MLQuery query = (MLQuery) object;
                return query.toREST();

            }

            if (object instanceof Date) {
                return encodeDate((Date) object);
            }
            if (object instanceof byte[]) {
                return encodeBase64((byte[]) object);
            }
            if (object instanceof MLFile) {
                MLFile file = (MLFile) object;
                return encodeFile(file);
            }
            if (object instanceof MLGeoPoint) {
                MLGeoPoint geoPoint = (MLGeoPoint) object;
                return encodeGeoPoint(geoPoint);
            }
            // Map keys are taken as Strings and each value is encoded recursively, so a map
            // holding a Date under "when" becomes {"when": {"__type": "Date", "iso": ...}}.
            if (object instanceof Map) {
                Map<String, Object> map = (Map) object;
                JSONObject json = new JSONObject();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    json.put(entry.getKey(), encode(entry.getValue(), encoder));
                }
                return json;
            }
            // Existing JSONObjects and JSONArrays are copied into new containers rather than
            // returned as they are, so dates, files or objects nested inside them are still
            // encoded.
            if (object instanceof JSONObject) {
                JSONObject objectJson = (JSONObject) object;
                JSONObject narr = new JSONObject();
                Iterator keys = objectJson.keys();
                while (keys.hasNext()) {
                    String k = (String) keys.next();
                    narr.put(k, encode(objectJson.opt(k), encoder));
                }
                return narr;
            }
            if (object instanceof List) {
                JSONArray jsonArray = new JSONArray();
                List array = (List) object;
                for (Object item : array) {
                    jsonArray.put(encode(item, encoder));
                }
                return jsonArray;
            }
            if (object instanceof JSONArray) {
                JSONArray array = (JSONArray) object;

                JSONArray narr = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    narr.put(encode(array.opt(i), encoder));
                }
                return narr;
            }
            if (object instanceof MLRelation) {
                MLRelation relation = (MLRelation) object;
                return relation.encodeToJSON(encoder);
            }

            if (object instanceof FieldOperation) {
                FieldOperation operator = (FieldOperation) object;
                return operator.encode(encoder);
            }

            if (object instanceof MLQuery.RelationConstraint) {
                MLQuery.RelationConstraint relation = (MLQuery.RelationConstraint) object;
                return relation.encode(encoder);
            }
            // null is tested last because no instanceof check matches it; it becomes
            // JSONObject.NULL so the key is sent as an explicit JSON null.
            if (object == null) {
                return JSONObject.NULL;
            }

        } catch (JSONException je) {
            throw MLExceptionHandler.encodeJsonError("data", je);
        }

        // Values matched by none of the checks are returned unchanged only when
        // DalvoMex.isValidType accepts them. Anything else is rejected.
        if (DalvoMex.isValidType(object)) {
            return object;
        }

        // object cannot be null here because null already returned JSONObject.NULL above, so the
        // message can name the rejected value's class.
        throw new IllegalArgumentException("invalid type for MLObject: " +
                object.getClass().toString());

    }
}
