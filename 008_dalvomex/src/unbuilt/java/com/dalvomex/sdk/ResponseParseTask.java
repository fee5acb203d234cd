/*
 * Reads the response body and delivers it to the callback as a JSON object, or as a JSON array
 * when the body is not an object. In both cases ResponseConverter may first replace it with a
 * converted value.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ResponseParseTask<T> extends BaseTask {
    private MLCallback<T> callback;

    ResponseParseTask(MLCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        String respString = null;
        try {
            respString = readResponseString();
            JSONObject object = new JSONObject(respString);
            // Only the object form goes through ResponseChecker; an MLException it throws reaches
            // the callback through the catch below.
            ResponseChecker.check(object);

            // Check if this result needs transformation.
            Object result = ResponseConverter.getInstance().convert((Object) object);
            // A null from the converter means no conversion applies, so the raw JSON is passed on.
            if (result == null) {
                notifyCallback(callback, object);
            } else {
                notifyCallback(callback, result);
            }
        } catch (MLException e) {
            notifyCallback(callback, e);
        } catch (JSONException e) {
            // The body was not a JSON object, so it is retried as an array; if that also fails,
            // the parse error is wrapped in an MLException for the callback.
            try {
                JSONArray array = new JSONArray(respString);
                Object result = ResponseConverter.getInstance().convert((Object) array);
                if (result == null) {
                    notifyCallback(callback, array);
                } else {
                    notifyCallback(callback, result);
                }
            } catch (JSONException e2) {
                notifyCallback(callback, new MLException(e2));
            }
        }
    }
}
