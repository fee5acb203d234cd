/*
 * Finishes a private file copy: a given target takes the reply together with the source file, then
 * success is reported with no value.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskCopyFile extends TaskJSONObject {
  private MLPrivateFile src;
  private MLPrivateFile target;

  TaskCopyFile(MLPrivateFile src, MLPrivateFile target, MLCallback callback) {
    super(callback);
    this.src = src;
    this.target = target;
  }

  @Override protected void handleResponse(JSONObject response) throws MLException {
    if (target != null) {
      target.handleCopyFileResult(src, response);
    }
    onSuccess(callback, null);
  }
}
