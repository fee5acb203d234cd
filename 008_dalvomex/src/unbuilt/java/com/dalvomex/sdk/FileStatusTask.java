/*
 * Reads a batch file-status reply. When is_all_completed is true, it delivers success with a null
 * result. Otherwise it delivers the completed_paths array together with the batchFailed error, so
 * the callback still learns which paths finished.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FileStatusTask extends BaseTask {

    private MLCallback<JSONArray> callback;

    FileStatusTask(MLCallback<JSONArray> callback){
        this.callback = callback;
    }

    @Override
    public void execute2() {
        try {
            JSONObject response = executeForObject();
            request.validateResponse(response);

            boolean isAll = response.getBoolean("is_all_completed");
            // completed_paths is read before isAll is checked, so a reply lacking that key raises
            // a JSONException even when everything completed.
            JSONArray successArray = response.getJSONArray("completed_paths");

            if (isAll){
                deliverSuccess(callback, null);
                return;
            }

            MLException exception = MLExceptionHandler.batchFailed();
            deliverResult(callback, successArray, exception);

        } catch (MLException e){
            deliverError(callback, e);
        } catch (JSONException e){
            throw MLExceptionHandler.parseJsonError(e);
        }
    }
}
