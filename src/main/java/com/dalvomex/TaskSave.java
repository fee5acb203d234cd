/*
 * Saves an MLObject. execute requests and validates the response, lets the object apply it with
 * the field operations being saved, and then reports success. On any MLException the object is
 * told the save failed before onError runs.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

class TaskSave extends RestTask {

  /**
   * The same map goes to handleSaveResult or to handleFailedSave, so both see the operations that
   * were sent.
   */
  Map<String, FieldOperation> fieldMap;
  private MLObject mlObject;
  private MLCallback callback;

  TaskSave(MLObject mlObject, Map<String, FieldOperation> fieldMap, MLCallback callback) {
    this.mlObject = mlObject;
    this.callback = callback;
    this.fieldMap = fieldMap;
  }

  @Override
  void execute() {
    try {
      JSONObject result = requestJSONObject();
      result = command.validateResult(result);
      // A null mlObject only skips the result and error hooks. The callback is still told the
      // outcome.
      if (mlObject != null) {
        mlObject.handleSaveResult(result, fieldMap);
      }
      onSuccess(callback, null);
    } catch (MLException e) {
      // The object learns of the failure before the callback runs, so its state is already updated
      // when the caller hears of the error.
      if (mlObject != null) {
        mlObject.handleFailedSave(fieldMap);
      }
      onError(callback, e);
    }
  }
}
