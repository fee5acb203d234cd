/*
 * Finishes a private file delete by passing the reply to the file, then reports success with no
 * value; file must be non-null.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskDeletePrivateFile extends TaskJSONObject {

  private MLPrivateFile file;

  TaskDeletePrivateFile(MLPrivateFile file, MLCallback callback) {
    super(callback);
    this.file = file;
  }

  @Override protected void handleResponse(JSONObject response) throws MLException {
    file.handleDeleteResult(response);
    onSuccess(callback, null);
  }
}
