/*
 * Turns an MLQuery into a POST to classes/<className>/query on the REST API, with the query's REST
 * JSON as the body. Find and count use the same URL. They differ only in small changes to the body
 * and in the task that reads the response: TaskQuery with the query for find, and TaskCount for
 * count.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Query-related Command constructor.
 */
class QueryCommandCreator {
  public static <T extends MLObject> Command constructFindAll(MLQuery<T> query, FindCallback<T> callback) {
    Validator.assertNotNull(query, "Query");
    // A null or empty class name throws before any URL such as ".../classes//query" can be built.
    if (TextUtils.isEmpty(query.getClassName())) {
      throw MLExceptionHandler.missingClassName();
    }
    String url = String.format("%s/classes/%s/query", DalvoMex.restApiUrl, query.getClassName());
    JSONObject params;
    try {
      params = query.toREST();
      // The where clause is sent as a JSON string inside the body, so {"where":{"a":1}} becomes
      // {"where":"{\"a\":1}"}. A body with no where clause, or one whose where is not an object,
      // is left as it is.
      JSONObject where = params.optJSONObject("where");
      if (where != null) {
        params.put("where", where.toString());
      }
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("query", e);
    }

    MLRequest request = new MLRequest.Builder()
        .url(url).method(MLRequest.POST)
        .body(MLRequest.Body.from(params))
        .headers(MLHeaders.defaultHeaders())
        .create();

    return Command.createCommand(request,
        new TaskQuery<T>(query, callback));
  }

  public static <T extends MLObject> Command constructCount(MLQuery<T> query, CountCallback callback) {
    Validator.assertNotNull(query, "Query");
    if (TextUtils.isEmpty(query.getClassName())) {
      throw MLExceptionHandler.missingClassName();
    }
    String url = String.format("%s/classes/%s/query", DalvoMex.restApiUrl, query.getClassName());
    JSONObject params;
    try {
      params = query.toREST();
      // A limit of -1 is sent as 0, in the request body only.
      if (query.getLimit() == -1) {
        params.put("limit", 0);
      }
      JSONObject where = params.optJSONObject("where");
      if (where != null) {
        params.put("where", where.toString());
      }
      // The count flag is added after the where conversion, so it is the same for every query; a
      // count body differs from a find body only in this flag and in the possible limit rewrite.
      params.put("count", 1);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("query", e);
    }

    MLRequest request = new MLRequest.Builder()
        .url(url).method(MLRequest.POST)
        .body(MLRequest.Body.from(params))
        .headers(MLHeaders.defaultHeaders())
        .create();

    return Command.createCommand(request,
        new TaskCount(callback));
  }
}
