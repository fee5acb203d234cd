/*
 * Runs a batch delete of private files and applies the server's reply to the files. When
 * is_all_deleted is true, every file is marked deleted and success is reported. Otherwise only the
 * files whose getRemotePathWithSlash value appears in deleted_paths are marked, and the callback
 * gets a batch-failure error.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TaskBatchDeletePrivateFile extends RestTask {

  private MLCallback<Void> callback;
  private List<MLPrivateFile> files;

  TaskBatchDeletePrivateFile(List<MLPrivateFile> files, MLCallback<Void> callback) {
    this.callback = callback;
    this.files = files;
  }

  @Override public void execute() {
    try {
      JSONObject ret = requestJSONObject();
      command.validateResult(ret);
      boolean isAllDeleted = ret.getBoolean("is_all_deleted");
      if (isAllDeleted) {
        for (MLPrivateFile file : files) {
          file.handleDeleteResult(new JSONObject());
        }
        onSuccess(callback, null);
        return;
      }
      JSONArray path = ret.getJSONArray("deleted_paths");
      int len = path.length();
      for (int i = 0; i < len; i++) {
        Object object = path.get(i);
        // Entries that are not strings are skipped; a path matching several files marks each of
        // them.
        if (object instanceof String) {
          for (MLPrivateFile file : files) {
            if (object.equals(file.getRemotePathWithSlash())) {
              file.handleDeleteResult(new JSONObject());
            }
          }
        }
      }
      onError(callback, MLExceptionHandler.batchFailed());
    } catch (MLException ex) {
      onError(callback, ex);
    } catch (JSONException e) {
      // JSON errors are rethrown as a parse error rather than passed to the callback.
      throw MLExceptionHandler.parseJsonError(e);
    }
  }
}
