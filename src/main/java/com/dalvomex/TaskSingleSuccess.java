/*
 * Sends a REST request and reports a yes-or-no JSON reply to a callback, passing no result value
 * on success.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLUndefinedException;

import org.json.JSONObject;

class TaskSingleSuccess extends RestTask {

    private MLCallback callback;

    TaskSingleSuccess(MLCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        try {
            JSONObject jsonObject = requestJSONObject();
            command.validateResult(jsonObject);
            // "success" wins when present: a reply holding success=false and number=1 still fails,
            // since the number branch is only tried when "success" is missing.
            if(jsonObject.has("success")) {
                boolean success = jsonObject.optBoolean("success");
                if(success) {
                    onSuccess(callback, null);
                    return;
                }
            } else if (jsonObject.has("number")) {
                int ret = jsonObject.optInt("number");
                if (ret == 1) {
                    onSuccess(callback, null);
                    return;
                }
            }
            // Reached for a false "success", a "number" other than 1, or neither key present.
            MLException e = new MLUndefinedException();
            onError(callback, e);
        } catch (MLException e) {
            onError(callback, e);
        }
    }
}
