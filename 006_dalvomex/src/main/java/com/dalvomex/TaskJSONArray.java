package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a request whose response is a JSON array of per-item results. Subclasses hook in through
 * prepare, isSizeValid, handleItem and onComplete.
 */
class ListResponseTask extends BaseTask {

  protected MLCallback callback;

  ListResponseTask(MLCallback callback) {
    this.callback = callback;
  }

  /**
   * By default any length is accepted. Subclasses can override this to reject a length, which is
   * reported as batchResultSizeNotMatch.
   */
  boolean isSizeValid(int size) {
    return true;
  }

  @Override
  public void execute2() {
    try {
      JSONArray response = executeForArray();
      try {
        prepare(response);
      } catch (MLException e) {
        deliverError(callback, e);
        return;
      }
      int size = response.length();
      if (!isSizeValid(size)) {
        throw MLExceptionHandler.batchResultSizeNotMatch();
      }
      // With no callback the item loop is skipped, so handleItem and onComplete never run.
      if (null == callback) {
        return;
      }
      // Items holding "error" skip handleItem, but later items are still handled. One error turns
      // the whole result into batchFailed and skips onComplete.
      boolean anyError = false;
      for (int i = 0; i < size; i++) {
        try {
          JSONObject resp = response.getJSONObject(i);
          if (resp.has("error")) {
            anyError = true;
          } else {
            handleItem(i, resp);
          }
        } catch (JSONException e) {
          throw MLExceptionHandler.parseJsonError(e);
        }
      }
      if (anyError) {
        deliverError(callback, MLExceptionHandler.batchFailed());
      } else {
        onComplete(response);
      }
    } catch (MLException e) {
      deliverError(callback, e);
    }
  }

  void prepare(JSONArray response) throws MLException {

  }

  void handleItem(int i, JSONObject resp) {

  }

  void onComplete(JSONArray response) {

  }
}
