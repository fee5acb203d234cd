/*
 * Fetches the cloud configuration as a JSON array and gives the callback an MLCloudConfig built
 * from the whole array, or an error.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONArray;

class TaskCloudConfig extends RestTask {

  private MLCallback<MLCloudConfig> callback;

  TaskCloudConfig(MLCallback<MLCloudConfig> callback) {
    this.callback = callback;
  }

  @Override
  void execute() {
    try {
      JSONArray response = requestJSONArray();
      // A null or empty array is reported as notFound for MLCloudConfig, never as an empty config.
      if (response == null || response.length() == 0) {
        onError(callback, MLExceptionHandler.notFound("MLCloudConfig"));
      } else {
        MLCloudConfig config = new MLCloudConfig(response);
        onSuccess(callback, config);
      }
    } catch (MLException e) {
      // Errors from the request itself, from building the config, or from onSuccess all arrive
      // here.
      onError(callback, e);
    }
  }
}
