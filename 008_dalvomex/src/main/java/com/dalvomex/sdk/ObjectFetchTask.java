package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLObject;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class ObjectFetchTask extends ResponseCallbackTask {
    private MLObject target;

    ObjectFetchTask(MLObject target, MLCallback callback) {
        super(callback);
        this.target = target;
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        target.mergeFromServer(object);
        notifyCallback(callback, this.target);
    }
}
