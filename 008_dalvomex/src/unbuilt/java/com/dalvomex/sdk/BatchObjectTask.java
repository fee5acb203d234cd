/*
 * Applies a batch save response to a list of objects by pairing result i with objects.get(i) and
 * with the field-operation map callbacks.get(i). Successful entries are merged even when other
 * entries fail, and any failure is reported once to the callback as a single batch error.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLLog;
import com.dalvomex.MLObject;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BatchObjectTask extends BaseTask {
    private List<? extends MLObject> objects;
    private List<Map<String, FieldOperation>> callbacks;
    private MLCallback callback;

    BatchObjectTask(List<? extends MLObject> objects, List<Map<String, FieldOperation>> callbacks, MLCallback callback) {
        this.objects = objects;
        this.callbacks = callbacks;
        this.callback = callback;
    }

    @Override
    public void execute() {
        try {
            JSONArray array = readResponseArray();
            List<Map<String, FieldOperation>> callbacks = this.callbacks;
            int length = array.length();
            // A length mismatch would pair results with the wrong objects, so it is rejected
            // before anything is merged.
            if (length != objects.size()) {
                MLLog.d("Expected size is " + objects.size() + ", actual size is " + length);
                throw MLExceptionHandler.batchResultSizeNotMatch();
            }
            boolean containsError = false;
            for (int i = 0; i < length; i++) {
                MLObject object = objects.get(i);
                // A null entry, or one with an errorCode field, counts as a failed item; for three
                // objects, results [ok, {"errorCode":...}, null] merge only the first and set
                // containsError.
                if (array.isNull(i)) {
                    containsError = true;
                } else {
                    JSONObject json = array.getJSONObject(i);
                    if (json.has("errorCode")) {
                        containsError = true;
                    } else {
                        Map<String, FieldOperation> map = callbacks.get(i);
                        object.mergeSaveResult(json, map);
                    }
                }
            }
            // Without a callback the merges still happen and only the notification is skipped.
            if (callback == null) {
                return;
            }
            if (containsError) {
                JSONObject json = new JSONObject();
                // The whole result array, successes included, is wrapped as {"errors": [...]} for
                // the batch error message.
                json.put("errors", array);
                MLException exception = MLExceptionHandler.batchFailed(json.toString());
                notifyCallback(callback, exception);
            } else {
                notifyCallback(callback, (Object) null);
            }
        } catch (MLException e) {
            notifyCallback(callback, e);
        } catch (JSONException e) {
            // Malformed JSON is rethrown rather than passed to the callback.
            throw MLExceptionHandler.parseJsonError(e);
        }
    }
}
