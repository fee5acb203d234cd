/*
 * Builds the command that fetches remote configuration values. A JSON body naming the app, the
 * current installation and, optionally, the wanted keys is posted to cconfigs/keys, and
 * TaskCloudConfig passes the response to the ConfigCallback.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CloudConfigCommandCreator {

    /**
     * The body always carries appId and installId. keys is added only when it is non-null and
     * non-empty.
     */
    static Command constructFetchConfig(Collection<String> keys, ConfigCallback callback) {
        String url = String.format("%s/cconfigs/keys", DalvoMex.restApiUrl);
        int method = MLRequest.POST;
        JSONObject requestBody = new JSONObject();
        
        // JSON errors are rethrown as the SDK's encode error naming the field.
        try {
            requestBody.put("appId", DalvoMex.getApplicationId());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("appId", e);
        }
        
        String id = MLInstallation.getCurrentInstallationId();
        // A null id leaves installId out of the body, since JSONObject.put removes a key given
        // null.
        try {
            requestBody.put("installId", id);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("installId", e);
        }
        
        // A null or empty collection sends no keys field at all; two keys "a" and "b" give
        // "keys":["a","b"].
        if (keys != null && keys.size() > 0) {
            try {
                // The collection is copied into the array in its iteration order.
                requestBody.put("keys", new JSONArray(keys));
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("keys", e);
            }
        }
        
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(requestBody))
                .headers(MLHeaders.defaultHeaders())
                .create();
        return Command.createCommand(request, new TaskCloudConfig(callback));
    }
}
