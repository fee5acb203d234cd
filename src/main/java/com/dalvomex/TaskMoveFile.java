/*
 * Completes a move of a private file. The validated response lets the target record the move of
 * src, and the callback then gets null rather than a file.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskMoveFile extends TaskJSONObject {
  private MLPrivateFile src;
  private MLPrivateFile target;

  TaskMoveFile(MLPrivateFile src, MLPrivateFile target, MLCallback callback) {
    super(callback);
    this.src = src;
    this.target = target;
  }

  @Override protected void handleResponse(JSONObject response) throws MLException {
    // A null target skips the local update, but success is still reported.
    if (target != null) {
      target.handleMoveFileResult(src, response);
    }
    onSuccess(callback, null);
  }
}
