package com.dalvomex.sdk;

import com.dalvomex.FindCallback;
import com.dalvomex.MLCallback;
import com.dalvomex.MLLog;
import com.dalvomex.MLObject;
import com.dalvomex.MLQuery;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an MLQuery and delivers parsed objects, mixing cached and network results according to the
 * query's cache policy.
 */
public class FindTask<T extends MLObject> extends BaseTask{

  private MLCallback<List<T>> callback;
  private MLQuery<T> query;

  FindTask(MLQuery<T> query, MLCallback<List<T>> callback) {
    this.query = query;
    this.callback = callback;
  }

  private List<T> parseResults(MLQuery<T> query, JSONArray array) throws
      JSONException {
    if (array == null) {
      MLLog.d("ML[TaskQuery]", "Nothing found in the response.");
      return null;
    }
    List<T> objects = new ArrayList<T>();
    int len = array.length();
    // Objects count as complete only when no keys were selected. With any selected key, fromJson
    // is told the data is partial.
    boolean completeData = query.getSelectedKeys() == null || query.getSelectedKeys().size() <= 0;
    for (int i = 0; i < len; ++i) {
      T object = (T) MLObject.fromJson(array.getJSONObject(i), query.getClassName(), completeData);
      objects.add(object);
      // The hook is read for every object, so each one reaches its listener right after it is
      // parsed.
      MLQuery.ResultHook q = query.getResultHook();
      if (q != null) {
        q.getListener().onObjectLoaded(object);
      }
    }
    return objects;
  }

  private void queryLocal(MLQuery<T> query, MLCallback<List<T>> callback, boolean isIgnore) {
    String resultString = query.getCachedResult();

    // A cached result is cleared once read, and always cleared when isIgnore is true. No cache
    // delivers (null, null).
    if (isIgnore || resultString != null) {
      query.setCachedResult(null);
    }
    if (resultString == null) {
      deliverResult(callback, null, null);
    } else {
      try {
        JSONObject mapCollection = new JSONObject(resultString);
        JSONArray array = mapCollection.getJSONArray("results");
        deliverResult(callback, parseResults(query, array), null);
      } catch (JSONException e) {
        throw MLExceptionHandler.parseJsonError(e);
      }
    }
  }

  private void queryNetwork(MLQuery<T> query, MLCallback<List<T>> callback, HttpRequest request, boolean handleCacheError) {
    try {
      JSONObject result = executeForObject();
      query.onResponseReceived();
      JSONObject validResponse;
      try {
        validResponse = request.validateResponse(result);
      } catch (MLException e) {
        // On validation failure the cache is cleared only when handleCacheError is set. The error
        // goes to the callback argument.
        if (handleCacheError) {
          query.setCachedResult(null);
        }
        deliverResult(callback, null, e);
        return;
      }
      // The raw response is cached before the callback check, so the cache is refreshed even when
      // nobody listens.
      query.setCachedResult(result);
      if (callback == null) {
        return;
      }
      JSONArray results = validResponse.optJSONArray("results");
      // A missing or empty "results" array is reported as notFound rather than an empty list.
      if (results == null || results.length() == 0) {
        throw MLExceptionHandler.notFound();
      }
      List<T> objects = parseResults(query, results);
      query.onResultsParsed();
      deliverSuccess(callback, objects);
    } catch (MLException e) {
      if (handleCacheError) {
        query.setCachedResult(null);
      }
      deliverError(this.callback, e);
    } catch (JSONException e) {
      // JSON parse failures are thrown out of this method instead of going to a callback.
      throw MLExceptionHandler.parseJsonError(e);
    }
  }

  @Override
  public void execute2() {
    query.onQueryStart();
    switch (query.getCachePolicy()) {
      case CACHE_ONLY:
        queryLocal(query, callback, true);
        break;
      // The cache is used only if it yields at least one object. Otherwise the network is queried,
      // and the cache is cleared on error.
      case CACHE_ELSE_NETWORK:
        queryLocal(query, new FindCallback<T>() {
          @Override
          public void done(List<T> objects, MLException e) {
            if (e == null && objects != null && objects.size() > 0) {
              callback.internalDone(objects, null);
            } else {
              queryNetwork(query, callback, request, true);
            }
          }
        }, false);
        break;
      // The cached result is delivered first and kept, then the network result, so the callback
      // can fire twice.
      case CACHE_THEN_NETWORK:
        queryLocal(query, callback, false);
        queryNetwork(query, callback, request, true);
        break;
      case NETWORK_ELSE_CACHE:
        queryNetwork(query, new FindCallback<T>() {
          @Override
          public void done(List<T> objects, MLException e) {
            if (e == null) {
              queryLocal(query, callback, true);
            } else {
              deliverResult(callback, objects, e);
            }
          }
        }, request, false);
        break;
      case NETWORK_ONLY:
      case IGNORE_CACHE:
        queryNetwork(query, callback, request, true);
        break;
      default:
        break;
    }
  }
}
