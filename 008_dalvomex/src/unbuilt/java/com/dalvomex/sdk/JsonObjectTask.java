/*
 * Passes the parsed response JSON object to the callback unchanged, with no conversion or merging
 * into other objects.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

public class JsonObjectTask extends ResponseCallbackTask {
    public JsonObjectTask(MLCallback<JSONObject> callback) {
        super(callback);
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        notifyCallback(callback, object);
    }
}
