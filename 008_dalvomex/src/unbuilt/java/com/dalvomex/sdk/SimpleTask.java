/*
 * Runs the request and validates the JSON response, then reports success with a null result; any
 * MLException from fetching or validation reaches the callback as an error.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class SimpleTask extends BaseTask {

  private MLCallback callback;

  SimpleTask(MLCallback callback) {
    this.callback = callback;
  }

  @Override
  public void execute2() {
    try {
      JSONObject response = executeForObject();
      request.validateResponse(response);
      deliverSuccess(callback, null);
    } catch (MLException e) {
      deliverError(callback, e);
    }
  }
}
