/*
 * Completes a move request: when a target file object was given, the source and the response are
 * applied to it. The callback then always receives success with a null result.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class MoveFileTask extends ResponseCallbackTask {
  private MLPrivateFile src;
  private MLPrivateFile target;

  MoveFileTask(MLPrivateFile src, MLPrivateFile target, MLCallback callback) {
    super(callback);
    this.src = src;
    this.target = target;
  }

  @Override
  protected void handleResponse(JSONObject validResponse) throws MLException {
    if (target != null) {
      target.applyMoveResult(src, validResponse);
    }

    deliverSuccess(callback, null);
  }
}
