/*
 * Fetches one object's data: the validated response is merged into the given MLObject in place,
 * and that same instance is passed to the callback.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskFetch extends TaskJSONObject {
    private MLObject target;

    TaskFetch(MLObject target, MLCallback callback) {
        super(callback);
        this.target = target;
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        target.handleFetchResult(object);
        onSuccess(callback, this.target);
    }
}
