/*
 * Finishes a single object delete: the object, if given, is marked deleted before success with no
 * value is reported.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskDelete extends TaskJSONObject {
  private MLObject object;

  TaskDelete(MLObject object, MLCallback callback) {
    super(callback);
    this.object = object;
  }

  @Override protected void handleResponse(JSONObject response) throws MLException {
    if (object != null) {
      object.handleDeleteResult(true);
    }
    onSuccess(callback, null);
  }
}
