/*
 * Runs a query request and turns its hits into objects of the query's class. The reply is
 * validated and stored on the query, and cleared again on any failure. Each entry of the hits
 * array then supplies its doc object to MLObject.fromJSON. An empty or missing hits array is
 * reported as a not-found error, not an empty list.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TaskESQuery<T extends MLObject> extends RestTask {
  private final static String TAG = "ML[TaskESQuery]";
  private MLESQuery<T> query;
  private MLCallback<List<T>> callback;

  TaskESQuery(MLESQuery<T> query, MLCallback<List<T>> callback) {
    this.query = query;
    this.callback = callback;
  }

  @Override public void execute() {
    // eventually is true on this path, so every failure clears the query's stored result.
    queryFromNetwork(query, callback, true);
  }

  private List<T> convertFindResponse(MLESQuery<T> query, JSONArray results) throws JSONException {
    if (results == null) {
      MLLog.d(TAG, "Nothing found in the response.");
      return null;
    }
    List<T> list = new ArrayList<T>();
    int len = results.length();
    for (int i = 0; i < len; ++i) {
      JSONObject jsonObject = results.getJSONObject(i);
      // Each hit must hold a doc object; a missing one raises a JSON error, which is rethrown as a
      // parse error.
      JSONObject src = jsonObject.getJSONObject("doc");
      @SuppressWarnings({ "unchecked", "cast" })
      T object = (T)MLObject.fromJSON(src, query.getClassName(), true);
      list.add(object);
    }
    return list;
  }

  private void queryFromNetwork(MLESQuery<T> query, final MLCallback<List<T>> callback, boolean eventually) {
    try {
      JSONObject jsonObject = requestJSONObject();
      JSONObject result;
      try {
        result = command.validateResult(jsonObject);
      } catch (MLException e) {
        if (eventually) query.setResult(null);
        onError(callback, e);
        return;
      }

      // The whole reply is stored, not the value validateResult returned.
      query.setResult(jsonObject);
      // With no callback the reply is still stored, but the hits are never parsed.
      if (callback == null) return;

      JSONArray array = result.optJSONArray("hits");
      if (array == null || array.length() == 0) {
        // Caught below, so an empty result also clears the stored reply before the error is
        // reported.
        throw MLExceptionHandler.notFound();
      }
      List<T> list = convertFindResponse(query, array);
      onSuccess(callback, list);
    } catch (MLException ex) {
      if (eventually) query.setResult(null);
      onError(this.callback, ex);
    } catch (JSONException e) {
      throw MLExceptionHandler.parseJsonError(e);
    }
  }
}
