package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class ResponseCallbackTask extends BaseTask {

  protected MLCallback callback;

  ResponseCallbackTask(MLCallback<?> callback) {
    this.callback = callback;
  }

  protected void handleResponse(JSONObject validResponse) throws MLException {
  }

  /**
   * Validation runs before handleResponse, so subclasses only see validated responses. Any
   * MLException from fetching, validation or handleResponse goes to deliverError.
   */
  @Override
  public void execute2() {
    try {
      JSONObject response = executeForObject();
      JSONObject validResponse = request.validateResponse(response);
      this.handleResponse(validResponse);
    } catch (MLException e) {
      deliverError(callback, e);
    }
  }

}
