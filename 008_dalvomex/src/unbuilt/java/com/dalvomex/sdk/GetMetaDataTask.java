/*
 * Writes a validated metadata response into the given private file object, then passes that same,
 * now updated, object to the callback as the success result.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class GetMetaDataTask extends ResponseCallbackTask {

  private MLPrivateFile file;

  GetMetaDataTask(MLPrivateFile file, MLCallback callback) {
    super(callback);
    this.file = file;
  }

  @Override
  protected void handleResponse(JSONObject validResponse) throws MLException {
    file.applyMetaData(validResponse);
    deliverSuccess(callback, file);
  }

}
