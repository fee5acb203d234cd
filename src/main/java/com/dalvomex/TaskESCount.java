/*
 * Reports the reply's integer total field, or 0 when it is absent or not numeric.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskESCount extends TaskJSONObject{
  TaskESCount(MLCallback<Integer> callback) {
    super(callback);
  }

  @Override protected void handleResponse(JSONObject response) throws MLException {
    onSuccess(callback, response.optInt("total"));
  }
}
