/*
 * Sends a batch save and applies the server's per-object results, which must match the objects and
 * operations in count and order. A normal entry applies its result and its operations to the
 * object at the same index. When the request fails, every object's operations are handed back and
 * the error goes to the callback.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TaskBatchSave extends RestTask {
  public static final String TAG = "ML[TaskBatchSave]";

  private List<? extends MLObject> objects;
  private List<Map<String, FieldOperation>> operations;
  private MLCallback callback;

  TaskBatchSave(List<? extends MLObject> objects,
      List<Map<String, FieldOperation>> operations, MLCallback callback) {
    this.objects = objects;
    this.operations = operations;
    this.callback = callback;
  }

  @Override public void execute() {
    try {
      JSONArray ret = requestJSONArray();
      List<Map<String, FieldOperation>> operations = this.operations;
      int len = ret.length();
      // The thrown MLException is caught below, so a size mismatch also hands back every object's
      // operations; for example, 3 objects and 2 entries means no result is applied.
      if (len != objects.size()) {
        MLLog.d("Expected size is " + objects.size() + ", actual size is " + len);
        throw MLExceptionHandler.batchResultSizeNotMatch();
      }

      boolean parseHasError = false;
      for (int i = 0; i < len; i++) {
        MLObject object = objects.get(i);
        // A null or error entry marks the batch failed, but later entries are still applied; an error
        // entry hands its object's sent operations back, so the next save sends them again.
        if (ret.isNull(i)) {
          parseHasError = true;
          continue;
        }
        JSONObject obj = ret.getJSONObject(i);
        if (obj.has("error")) {
          object.handleFailedSave(operations.get(i));
          parseHasError = true;
          continue;
        }
        object.handleSaveResult(obj, operations.get(i));
      }

      // With no callback, results are still applied to the objects, but nothing is reported.
      if (callback == null) { return; }

      if (parseHasError) {
        onError(callback, MLExceptionHandler.batchFailed());
      } else {
        onSuccess(callback, null);
      }
    } catch (MLException ex) {
      // Every object, including any already updated from an entry, is given its operations back.
      for (int i = 0; i < objects.size(); i++) {
        objects.get(i).handleFailedSave(operations.get(i));
      }
      onError(callback, ex);
    } catch (JSONException e) {
      throw MLExceptionHandler.parseJsonError(e);
    }
  }
}
