/*
 * Requests the subscription details. TaskJSONObject runs validateResult first, and the validated
 * object then reaches the callback as a JSONObject.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/**
 * Hands the subscription JSON the server returns to the callback unchanged.
 */
class TaskGetSubscription extends TaskJSONObject {
  TaskGetSubscription(MLCallback<JSONObject> callback) {
    super(callback);
  }

  @Override protected void handleResponse(JSONObject response) throws MLException {
    onSuccess(callback, response);
  }
}
