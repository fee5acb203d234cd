/*
 * Turns the validated usage response into one Pair for the callback: an int count first and a long
 * capacity second.
 */
package com.dalvomex;

import android.support.v4.util.Pair;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskGetUsage extends TaskJSONObject {

  TaskGetUsage(MLCallback<Pair<Integer, Long>> callback) {
    super(callback);
  }

  @Override protected void handleResponse(JSONObject response) throws MLException {
    // The pair is (fileNum, fileCap); missing keys read as 0.
    int fileNum = response.optInt("fileNum");
    long fileCap = response.optLong("fileCap");
    // optInt and optLong also give 0 for a value that can't be read as a number. Example:
    // {"fileNum":3} yields (3, 0).
    onSuccess(callback, new Pair<Integer, Long>(fileNum, fileCap));
  }
}
