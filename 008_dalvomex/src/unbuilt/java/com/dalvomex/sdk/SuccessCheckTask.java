/*
 * Runs the request and, after validation, reports success only when the response confirms it. Any
 * other response becomes an MLUndefinedException delivered through the same error path as a failed
 * request.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLUndefinedException;

import org.json.JSONObject;

class SuccessCheckTask extends BaseTask {

  private MLCallback callback;

  SuccessCheckTask(MLCallback callback) {
    this.callback = callback;
  }

  @Override
  public void execute2() {
    try {
      JSONObject response = executeForObject();
      request.validateResponse(response);
      boolean result = false;
      // "success" takes priority over "number": {"success":false,"number":1} fails, while a
      // response with neither field also fails.
      if (response.has("success")) {
        result = response.optBoolean("success");
      } else if (response.has("number")) {
        result = response.optInt("number") == 1;
      }
      if (result) {
        deliverSuccess(callback, null);
      } else {
        throw new MLUndefinedException();
      }
    } catch (MLException e) {
      deliverError(callback, e);
    }
  }
}
