/*
 * Base for requests answered with a JSON array of per-item results. execute fetches the array,
 * validates it, checks its length, hands each item without an "error" key to handleEachObject, and
 * finally calls afterRequest. Every failure ends in onError on the stored callback.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a request whose response is a JSON array of per-item results. Subclasses hook in through
 * validateResponse, validateBatchSize, handleEachObject and afterRequest.
 */
abstract class TaskJSONArray extends RestTask {

  protected MLCallback callback;

  TaskJSONArray(MLCallback callback) {
    this.callback = callback;
  }

  /**
   * By default any length is accepted. Subclasses can override this to reject a length, which is
   * reported as batchResultSizeNotMatch.
   */
  boolean validateBatchSize(int size) {
    return true;
  }

  @Override
  void execute() {
    try {
      JSONArray response = requestJSONArray();
      try {
        // A validation error is reported at once and ends execution, so no other hook runs.
        validateResponse(response);
      } catch (MLException e) {
        onError(callback, e);
        return;
      }
      int size = response.length();
      if (!validateBatchSize(size)) {
        // Thrown inside the outer try, so it reaches the callback through the final catch like any
        // other MLException.
        throw MLExceptionHandler.batchResultSizeNotMatch();
      }
      // With no callback the item loop is skipped, so handleEachObject and afterRequest never run.
      if (null == callback) {
        return;
      }
      // Items holding "error" skip handleEachObject, but later items are still handled. One error
      // turns the whole result into batchFailed and skips afterRequest.
      boolean anyError = false;
      for (int i = 0; i < size; i++) {
        try {
          JSONObject resp = response.getJSONObject(i);
          if (resp.has("error")) {
            anyError = true;
          } else {
            handleEachObject(i, resp);
          }
        } catch (JSONException e) {
          // An item that is not a JSON object stops the loop. Items already handled stay handled,
          // and afterRequest is skipped.
          throw MLExceptionHandler.parseJsonError(e);
        }
      }
      // Example: for [{a}, {"error":…}, {b}], handleEachObject runs for indexes 0 and 2, and then
      // batchFailed is reported instead of afterRequest.
      if (anyError) {
        onError(callback, MLExceptionHandler.batchFailed());
      } else {
        afterRequest(response);
      }
    } catch (MLException e) {
      onError(callback, e);
    }
  }

  void validateResponse(JSONArray response) throws MLException {

  }

  void handleEachObject(int i, JSONObject resp) {

  }

  void afterRequest(JSONArray response) {

  }
}
