package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/**
 * Passes the JSON object reply unchanged to the callback as the successful result.
 */
class TaskEventually extends TaskJSONObject {
  TaskEventually(MLCallback<JSONObject> callback) {
    super(callback);
  }

  @Override protected void handleResponse(JSONObject response) throws MLException {
    onSuccess(callback, response);
  }
}
