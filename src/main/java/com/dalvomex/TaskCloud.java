/*
 * Runs a cloud call and hands the decoded reply to the callback. The response text is parsed first
 * as a JSON object and, if that fails, as a JSON array. In both cases the callback gets the
 * decoder's value when it yields one, else the raw JSON.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TaskCloud<T> extends RestTask {
  private MLCallback<T> callback;

  TaskCloud(MLCallback<T> callback) {
    this.callback = callback;
  }

  @Override public void execute() {
    String response = null;
    try {
      response = requestString();
      JSONObject ret = new JSONObject(response);
      command.validateResult(ret);
      Object object = MLDecoder.get().decode(ret);
      if (object == null) {
        onSuccess(callback, (T) ret);
      } else {
        onSuccess(callback, (T) object);
      }
    } catch (MLException ex) {
      onError(callback, ex);
    } catch (JSONException e) {
      // Reached when the reply is not a JSON object; if it is not an array either, the parse error
      // goes to the callback.
      try {
        JSONArray array = new JSONArray(response);
        Object object = MLDecoder.get().decode(array);
        if (object == null) {
          onSuccess(callback, (T)array);
        } else {
          onSuccess(callback, (T)object);
        }
      } catch (JSONException e1) {
        onError(callback, new MLException(e1));
      }
    }
  }
}
