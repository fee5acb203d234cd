/*
 * Handles the JSON-array reply of a batch delete. The size check requires exactly one entry per
 * object, each entry marks the object at the same index deleted, and afterRequest reports success
 * with no value.
 */
package com.dalvomex;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class TaskBatchDelete<T extends MLObject> extends TaskJSONArray {
  private List<T> objects;

  TaskBatchDelete(List<T> objects, MLCallback callback) {
    super(callback);
    this.objects = objects;
  }

  boolean validateBatchSize(int jsonSize) {
    return objects.size() == jsonSize;
  }

  void handleEachObject(int index, JSONObject resultObj) {
    T obj = objects.get(index);
    obj.handleDeleteResult(true);
  }

  void afterRequest(JSONArray resultArray) {
    onSuccess(callback, null);
  }
}
