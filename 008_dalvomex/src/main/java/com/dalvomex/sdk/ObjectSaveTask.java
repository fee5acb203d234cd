package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLObject;
import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

class ObjectSaveTask extends BaseTask {

  Map<String, Codec> fieldMap;
  private MLObject mlObject;
  private MLCallback callback;

  ObjectSaveTask(MLObject mlObject, Map<String, Codec> fieldMap, MLCallback callback) {
    this.mlObject = mlObject;
    this.callback = callback;
    this.fieldMap = fieldMap;
  }

  @Override
  public void execute2() {
    try {
      JSONObject result = executeForObject();
      result = request.validateResponse(result);
      // A null mlObject only skips the result and error hooks. The callback is still told the
      // outcome.
      if (mlObject != null) {
        mlObject.handleSaveResult(result, fieldMap);
      }
      deliverSuccess(callback, null);
    } catch (MLException e) {
      // The object learns of the failure before the callback runs, so its state is already updated
      // when the caller hears of the error.
      if (mlObject != null) {
        mlObject.handleSaveError(e);
      }
      deliverError(callback, e);
    }
  }
}
