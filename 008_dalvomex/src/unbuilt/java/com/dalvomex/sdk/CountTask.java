/*
 * Passes the response's count field to the callback as an integer; org.json's optInt yields 0 when
 * the field is missing.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class CountTask extends ResponseCallbackTask {
    CountTask(MLCallback<Integer> callback) {
        super(callback);
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        notifyCallback(callback, object.optInt("count"));
    }
}
