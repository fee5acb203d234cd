/*
 * Completes a coin recharge by passing the count from the validated response to the callback as an
 * Integer.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskRechargeCoin extends TaskJSONObject {
  TaskRechargeCoin(MLCallback<Integer> callback) {
    super(callback);
  }

  @Override
  protected void handleResponse(JSONObject response) throws MLException {
    // The balance after earning; as in TaskConsumeCoin, optInt reports a missing coin field as 0.
    onSuccess(callback, response.optInt("coin"));
  }
}
