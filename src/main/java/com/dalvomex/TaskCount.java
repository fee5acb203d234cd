/*
 * Reports the reply's integer count field, or 0 when it is absent or not numeric.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskCount extends TaskJSONObject{

  TaskCount(MLCallback<Integer> callback) {
    super(callback);
  }

  @Override protected void handleResponse(JSONObject response) throws MLException {
    onSuccess(callback, response.optInt("count"));
  }
}
