/*
 * Hands the validated response object to the callback unchanged, with no parsing and no state
 * changes.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class PassThroughTask extends ResponseCallbackTask {

  PassThroughTask(MLCallback<JSONObject> callback) {
    super(callback);
  }

  @Override
  protected void handleResponse(JSONObject response) throws MLException {
    deliverSuccess(callback, response);
  }
}
