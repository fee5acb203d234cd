/*
 * Requests metadata for a private file and applies the validated response to the MLPrivateFile
 * passed in.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskMetaData extends TaskJSONObject {

  private MLPrivateFile file;

  TaskMetaData(MLPrivateFile file, MLCallback callback) {
    super(callback);
    this.file = file;
  }

  @Override protected void handleResponse(JSONObject response) throws MLException {
    // The same file instance is updated in place (metadata and children) and then passed to the
    // callback.
    file.handleGetMetaData(response);
    onSuccess(callback, file);
  }
}
