package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLCloudConfig;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONArray;

class CloudConfigTask extends BaseTask {

  private MLCallback<MLCloudConfig> callback;

  CloudConfigTask(MLCallback<MLCloudConfig> callback) {
    this.callback = callback;
  }

  @Override
  public void execute2() {
    try {
      JSONArray response = executeForArray();
      // A null or empty array is reported as notFound for MLCloudConfig, never as an empty config.
      if (response == null || response.length() == 0) {
        deliverError(callback, MLExceptionHandler.notFound("MLCloudConfig"));
      } else {
        MLCloudConfig config = new MLCloudConfig(response);
        deliverSuccess(callback, config);
      }
    } catch (MLException e) {
      deliverError(callback, e);
    }
  }
}
