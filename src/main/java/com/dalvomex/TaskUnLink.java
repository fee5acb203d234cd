/*
 * Finishes an unlink request: the response body is ignored and the callback gets a null success.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskUnLink extends TaskJSONObject{

    TaskUnLink(MLCallback callback) {
        super(callback);
    }

    @Override
    protected void handleResponse(JSONObject jsonObject) throws MLException {
        onSuccess(callback,null);
    }
}
