/*
 * Turns a usage-statistics response into a pair of file count and total capacity for the callback;
 * a missing field becomes 0 through optInt or optLong.
 */
package com.dalvomex.sdk;

import android.support.v4.util.Pair;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class GetUsageTask extends ResponseCallbackTask {

  GetUsageTask(MLCallback<Pair<Integer, Long>> callback) {
    super(callback);
  }

  @Override
  protected void handleResponse(JSONObject response) throws MLException {
    int fileNum = response.optInt("fileNum");
    long fileCap = response.optLong("fileCap");
    deliverSuccess(callback, new Pair<Integer, Long>(fileNum, fileCap));
  }
}
