/*
 * Holds a key-to-value map of cloud configuration and reads it through typed getters that fall
 * back to the caller's default when a key is absent, JSON null, or of another type. A static
 * current config is loaded lazily from a "currentConfig" file in the SDK directory, or created
 * empty, and saveToDisk both writes that file and replaces the current config. applyChanges merges
 * a fetched config into an existing one key by key and reports what differed. The static methods
 * are synchronized on the class, so loading, saving and clearing run one at a time.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.FileHandle;
import com.dalvomex.utils.FileHandles;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>MLCloudConfig</code> class is a local representation of (including default values).Is a mirror of
 * cloud data.Or current config.
 */
public class MLCloudConfig {

    /**
     * Local data mirror.
     */
    private final Map<String, Object> values;

    private JSONArray originalResult;

    private static MLCloudConfig currentConfig;

    /**
     * Create a config by data from server, the config constructed by this may not have the keys that you use in your
     * app,
     * 
     * @note Do not use this constructor. The current config can be accessed by
     * {@link MLCloudConfig#getCurrentCloudConfig()} instead.
     */
    public MLCloudConfig(JSONArray params) {
        // Entries go into a concurrent map so later applyChanges puts and removes can run while
        // getters read; a repeated name keeps the last value seen.
        Map<String, Object> tempValues = new ConcurrentHashMap<String, Object>();
        int l = params.length();
        for (int i = 0; i < l; i++) {
            try {
                JSONObject item = params.getJSONObject(i);
                // Each item needs a "name" and a "defaultValue"; a missing one raises
                // JSONException, rethrown as the SDK's JSON parse error, so one bad item aborts
                // the whole construction.
                String name = item.getString("name");
                tempValues.put(name, convertValue(item.get("defaultValue")));
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        values = tempValues;
        // The raw array is kept only by this constructor; the map constructor leaves it null, so
        // getOrigionResult returns null for cached or empty configs.
        originalResult = params;
    }

    /**
     * Create a config by internal data.For internal cache or parser.
     */
    MLCloudConfig(Map<String, Object> curValues) {
        // The given map is stored as is, not copied, so applyChanges later edits the caller's map
        // directly.
        values = curValues;
    }

    private Object convertValue(Object object) {
        // Decoding happens once here; the typed getters afterwards only test the class of the
        // stored object.
        return MLDecoder.get().decode(object);
    }

    @Override
    public String toString() {
        return "MLCloudConfig[" + values.toString() + "]";
    }

    /**
     * Unlike the typed getters, any non-null stored object is returned whatever its type; JSON
     * null counts as absent.
     */
    public Object get(String key, Object defaultValue) {
        if (!values.containsKey(key)) {
            return defaultValue;
        }
        if (values.get(key) == JSONObject.NULL) {
            return defaultValue;
        }
        return values.get(key);
    }

    public Date getDate(String key, Date defaultValue) {
        if (!values.containsKey(key)) {
            return defaultValue;
        }
        Object object = values.get(key);
        if (object == null || object == JSONObject.NULL) {
            return defaultValue;
        }
        // A value of another type, such as a string holding a date, yields the default instead of
        // being converted.
        if (!(object instanceof Date)) {
            return defaultValue;
        }
        return (Date) object;
    }

    public String getString(String key, String defaultValue) {
        if (!values.containsKey(key)) {
            return defaultValue;
        }
        Object object = values.get(key);
        if (object == null || object == JSONObject.NULL) {
            return defaultValue;
        }
        if (!(object instanceof String)) {
            return defaultValue;
        }
        return (String) object;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (!values.containsKey(key)) {
            return defaultValue;
        }
        Object object = values.get(key);
        if (object == null || object == JSONObject.NULL) {
            return defaultValue;
        }
        if (!(object instanceof Boolean)) {
            return defaultValue;
        }
        return (Boolean) object;
    }

    public Number getNumber(String key, Number defaultValue) {
        if (!values.containsKey(key)) {
            return defaultValue;
        }
        Object object = values.get(key);
        if (object == null || object == JSONObject.NULL) {
            return defaultValue;
        }
        if (!(object instanceof Number)) {
            return defaultValue;
        }
        return (Number) object;
    }

    public int getInt(String key, int defaultValue) {
        // Passing null as the default lets a missing or non-numeric value be told apart from a
        // stored number; a stored 3.9, for example, gives 3 through intValue truncation.
        Number number = getNumber(key, null);
        return number != null ? number.intValue() : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Number number = getNumber(key, null);
        return number != null ? number.longValue() : defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        Number number = getNumber(key, null);
        return number != null ? number.doubleValue() : defaultValue;
    }

    public MLFile getMLFile(String key, MLFile defaultValue) {
        if (!values.containsKey(key)) {
            return defaultValue;
        }
        Object object = values.get(key);
        if (object == null || object == JSONObject.NULL) {
            return defaultValue;
        }
        if (!(object instanceof MLFile)) {
            return defaultValue;
        }
        return (MLFile) object;
    }

    public MLGeoPoint getMLGeoPoint(String key, MLGeoPoint defaultValue) {
        if (!values.containsKey(key)) {
            return defaultValue;
        }
        Object object = values.get(key);
        if (object == null || object == JSONObject.NULL) {
            return defaultValue;
        }
        if (!(object instanceof MLGeoPoint)) {
            return defaultValue;
        }
        return (MLGeoPoint) object;
    }

    /**
     * The cast is unchecked: element types are not verified, so a wrong T fails only when an
     * element is used.
     */
    public <T> List<T> getList(String key, List<T> defaultValue) {
        if (!values.containsKey(key)) {
            return defaultValue;
        }
        Object object = values.get(key);
        if (object == null || object == JSONObject.NULL) {
            return defaultValue;
        }
        if (!(object instanceof List)) {
            return defaultValue;
        }
        return (List<T>) object;
    }

    public JSONArray getJSONArray(String key, JSONArray defaultValue) {
        List<Object> values = getList(key, null);
        if (values == null) {
            return defaultValue;
        }

        // The list is encoded back to JSON; a non-array result gives the default, while a null
        // result is returned as null.
        Object array = MLEncoder.encode(values, PointerEncodingStrategy.getInstance());

        if (array != null && !(array instanceof JSONArray)) {
            return defaultValue;
        }

        return (JSONArray) array;
    }

    public <V> Map<String, V> getMap(String key, Map<String, V> defaultValue) {
        if (!values.containsKey(key)) {
            return defaultValue;
        }
        Object object = values.get(key);
        if (object == null || object == JSONObject.NULL) {
            return defaultValue;
        }
        if (!(object instanceof Map)) {
            return defaultValue;
        }
        return (Map<String, V>) object;
    }

    public JSONObject getJSONObject(String key, JSONObject defaultValue) {
        Map<String, Object> values = getMap(key, null);
        if (values == null) {
            return defaultValue;
        }

        Object object = MLEncoder.encode(values, PointerEncodingStrategy.getInstance());

        if (object != null && !(object instanceof JSONObject)) {
            return defaultValue;
        }

        return (JSONObject) object;
    }

    /**
     * Convert this config to json object.
     * And store it to disk.
     * 
     * @note The result can be accessed by {@link MLCloudConfig#getCurrentCloudConfig()}.
     * @return Converted JSONObject
     */
    static synchronized JSONObject saveToDisk(MLCloudConfig config) {
        FileHandle handle = DalvoMex.getSDKDir();

        JSONObject jsonConfig = new JSONObject();
        // Only the values are written, wrapped under "params", which is the layout loadFromDisk
        // expects back; the cast assumes the encoder yields a JSONObject.
        JSONObject params = (JSONObject) MLEncoder.encode(config.values, PointerEncodingStrategy.getInstance());
        try {
            jsonConfig.put("params", params);
        } catch (JSONException e) {
            throw MLExceptionHandler.parseJsonError(e);
        }
        FileHandle jsonFile = FileHandles.absolute(handle, "currentConfig");
        // No result of the write is checked before the in-memory current config is replaced.
        jsonFile.tryWriteJSONObject(jsonConfig);

        currentConfig = config;
        return jsonConfig;
    }

    /**
     * Clear the config record on disk.
     * After this method called, there is no cloud data cached in current device.
     */
    static synchronized void clearDisk() {
        FileHandle handle = DalvoMex.getSDKDir();

        FileHandle jsonFile = FileHandles.absolute(handle, "currentConfig");
        // Only the file is removed. Call clearInMemory as well to drop the in-memory copy.
        jsonFile.delete();
    }

    /**
     * Clear the cached cloud data.Or current config.
     */
    static synchronized void clearInMemory() {
        currentConfig = null;
    }

    private static synchronized MLCloudConfig loadFromDisk() {
        FileHandle handle = DalvoMex.getSDKDir();

        FileHandle jsonFile = FileHandles.absolute(handle, "currentConfig");
        JSONObject jsonConfig = jsonFile.tryReadJSONObject();
        // A null read result, or a file without a "params" object, yields null, so
        // getCurrentCloudConfig falls back to an empty config.
        if (jsonConfig == null) {
            return null;
        }

        JSONObject jsonParams = jsonConfig.optJSONObject("params");
        if (jsonParams == null) {
            return null;
        }

        Map<String, Object> params = (Map<String, Object>) MLDecoder.get().decode(jsonParams);

        return new MLCloudConfig(params);
    }

    static synchronized Map<String, Object> applyChanges(MLCloudConfig our, MLCloudConfig their,
            Collection<String> keys) {
        Map<String, Object> changes = new HashMap<String, Object>();

        // A null base config returns null rather than an empty map; the caller treats both as
        // nothing changed.
        if (our == null) {
            return null;
        }
        for (String key : keys) {
            // Example: our {a:1,b:2}, their {a:1,c:3}, keys [a,b,c] gives changes {b:null,c:3}; a
            // is equal and skipped, b is removed from our, c is added to it.
            if (their.values.containsKey(key)) {
                Object oldValue = our.values.get(key);
                Object newValue = their.values.get(key);
                if (!newValue.equals(oldValue)) {
                    changes.put(key, newValue);
                    our.values.put(key, newValue);
                }

            } else {
                // A requested key missing from the fetched config counts as deleted and is
                // recorded with a null value, which the HashMap permits.
                changes.put(key, null);
                our.values.remove(key);

            }
        }

        return changes;
    }

    /**
     * Local cached cloud data.
     */
    public static synchronized MLCloudConfig getCurrentCloudConfig() {
        // Lookup order is the cached instance, then the disk file, then a new empty concurrent
        // map, so this never returns null.
        if (currentConfig != null) {
            return currentConfig;
        }
        currentConfig = loadFromDisk();
        if (currentConfig == null) {
            currentConfig = new MLCloudConfig(new ConcurrentHashMap<String, Object>());
        }
        return currentConfig;
    }

    /**
     * hide method
     * @return origion result
     */
    public String getOrigionResult() {
        // Only configs built from a server JSONArray have a result to return.
        if (originalResult != null) {
            return originalResult.toString();
        }
        return null;
    }

}
