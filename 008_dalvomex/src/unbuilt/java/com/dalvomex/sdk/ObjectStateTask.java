/*
 * After a successful response, marks the target object as deleted when one was given, then
 * completes the callback with a null result; a null target only skips the flag.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLObject;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class ObjectStateTask extends ResponseCallbackTask {
    private MLObject target;

    ObjectStateTask(MLObject target, MLCallback callback) {
        super(callback);
        this.target = target;
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        if (target != null) {
            target.setDeleted(true);
        }
        notifyCallback(callback, (Object) null);
    }
}
