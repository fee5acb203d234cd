/*
 * Runs a batch move of private files. On full completion it reports success with no value;
 * otherwise it passes the completed_paths array, together with a batch-failure error, to onFinish.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TaskBatchMovePrivateFile extends RestTask {
  private MLCallback<JSONArray> callback;

  TaskBatchMovePrivateFile(MLCallback<JSONArray> callback) {
    this.callback = callback;
  }

  @Override public void execute() {
    try {
      JSONObject ret = requestJSONObject();
      command.validateResult(ret);
      boolean isAllCompleted = ret.getBoolean("is_all_completed");
      // completed_paths is read before the completion check, so a reply without it raises a parse
      // error even when every move completed.
      JSONArray array = ret.getJSONArray("completed_paths");
      if (isAllCompleted) {
        onSuccess(callback, null);
        return;
      }
      onFinish(callback, array, MLExceptionHandler.batchFailed());
    } catch (MLException ex) {
      onError(callback, ex);
    } catch (JSONException e) {
      throw MLExceptionHandler.parseJsonError(e);
    }
  }
}
