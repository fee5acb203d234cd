/*
 * Runs a password change: a reply that passes validateResult reports success with no value, and a
 * request or validation error goes to the callback.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskChangePsw extends RestTask {
  private MLCallback callback;

  TaskChangePsw(MLCallback callback) {
    this.callback = callback;
  }

  @Override public void execute() {
    try {
      JSONObject jsonObject = requestJSONObject();
      command.validateResult(jsonObject);
      onSuccess(callback, null);
    } catch (MLException ex) {
      onError(callback, ex);
    }
  }
}
