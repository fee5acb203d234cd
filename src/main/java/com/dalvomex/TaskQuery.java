/*
 * Runs an MLQuery and reports a list of typed objects. execute picks a path from the query's cache
 * policy. queryLocal parses the cached response string, queryNetwork requests, validates, caches
 * and parses a fresh one, and fromNetwork adds callback reporting to the latter. Both paths parse
 * through parseResults, which builds each object with the query's class name.
 */
package com.dalvomex;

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
class TaskQuery<T extends MLObject> extends RestTask {

  private MLCallback<List<T>> callback;
  private MLQuery<T> query;

  TaskQuery(MLQuery<T> query, MLCallback<List<T>> callback) {
    this.query = query;
    this.callback = callback;
  }

  /**
   * Keeps array order. getJSONObject throws JSONException for a non-object entry, which both
   * callers turn into a parse error.
   */
  private List<T> parseResults(MLQuery<T> query, JSONArray array) throws
      JSONException {
    List<T> objects = new ArrayList<T>();
    int len = array.length();
    // Objects count as complete only when no keys were selected. With any selected key, fromJSON
    // is told the data is partial.
    boolean completeData = query.getSelectedKeys() == null || query.getSelectedKeys().size() <= 0;
    for (int i = 0; i < len; ++i) {
      @SuppressWarnings("unchecked")
      T object = (T) MLObject.fromJSON(array.getJSONObject(i), query.getClassName(), completeData);
      objects.add(object);
    }
    return objects;
  }

  /**
   * The objects of the cached response, or null when nothing usable is cached.
   */
  private List<T> queryLocal() {
    String resultString = query.getCachedResult();
    if (resultString == null) {
      return null;
    }
    try {
      JSONObject mapCollection = new JSONObject(resultString);
      JSONArray array = mapCollection.optJSONArray("results");
      // An empty cached list counts as no cache, so CACHE_ELSE_NETWORK goes to the network instead
      // of delivering nothing.
      if (array == null || array.length() == 0) {
        return null;
      }
      return parseResults(query, array);
    } catch (JSONException e) {
      // queryLocal declares no throws clause, so this MLException is unchecked. In the
      // cache-reading branches of execute nothing catches it, and it leaves execute instead of
      // reaching the callback.
      throw MLExceptionHandler.parseJsonError(e);
    }
  }

  /**
   * A missing or empty "results" array is reported as notFound rather than an empty list. The
   * raw response is cached unless the policy ignores the cache.
   */
  private List<T> queryNetwork() throws MLException {
    try {
      JSONObject result = requestJSONObject();
      JSONObject validResponse = command.validateResult(result);
      // The validated object is cached before the results check, so an empty result still replaces
      // the cache. Later cache reads then yield null.
      if (query.getCachePolicy() != MLQuery.CachePolicy.IGNORE_CACHE) {
        query.setCachedResult(validResponse);
      }
      JSONArray results = validResponse.optJSONArray("results");
      if (results == null || results.length() == 0) {
        throw MLExceptionHandler.notFound();
      }
      return parseResults(query, results);
    } catch (JSONException e) {
      // JSON parse failures are thrown out of this method instead of going to a callback.
      throw MLExceptionHandler.parseJsonError(e);
    }
  }

  @Override
  void execute() {
    List<T> cached;
    switch (query.getCachePolicy()) {
      case CACHE_ONLY:
        cached = queryLocal();
        if (cached != null) {
          onSuccess(callback, cached);
        } else {
          onError(callback, MLExceptionHandler.notFound());
        }
        break;
      // The cache is used only if it yields at least one object. Otherwise the network is queried.
      case CACHE_ELSE_NETWORK:
        cached = queryLocal();
        if (cached != null) {
          // Example: with a cache holding two objects, the callback gets those two and
          // queryNetwork is never called.
          onSuccess(callback, cached);
        } else {
          fromNetwork();
        }
        break;
      // The cached result is delivered first, then the network result, so the callback can fire
      // twice.
      case CACHE_THEN_NETWORK:
        cached = queryLocal();
        if (cached != null) {
          onSuccess(callback, cached);
        }
        fromNetwork();
        break;
      // A network failure falls back to the cache; with nothing cached the failure is reported.
      case NETWORK_ELSE_CACHE:
        try {
          onSuccess(callback, queryNetwork());
        } catch (MLException e) {
          cached = queryLocal();
          if (cached != null) {
            onSuccess(callback, cached);
          } else {
            onError(callback, e);
          }
        }
        break;
      case NETWORK_ONLY:
      case IGNORE_CACHE:
      // NETWORK_ONLY and IGNORE_CACHE differ only inside queryNetwork, where IGNORE_CACHE skips
      // writing the cache.
      default:
        fromNetwork();
        break;
    }
  }

  /**
   * Errors from queryNetwork, including notFound for an empty result, go to onError.
   */
  private void fromNetwork() {
    try {
      onSuccess(callback, queryNetwork());
    } catch (MLException e) {
      onError(callback, e);
    }
  }
}
