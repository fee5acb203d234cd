/*
 * Builds the commands for full-text search and search counts. Both go through buildRequest, which
 * checks the query, builds the URL from its class name and posts its REST form. They differ only
 * in the count flag and in the task that reads the reply: TaskESQuery for results, TaskESCount for
 * a number.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-text search Command constructor. Search and count both POST the query's toREST body to
 * search/<class names joined with ",">; a count adds "count":1.
 */
class ESQueryCommandCreator {

  public static <T extends MLObject> Command constructFulltextSearch(MLESQuery<T> query, FindCallback<T> callback) {
    MLRequest request = buildRequest(query, false);
    return Command.createCommand(request,
        new TaskESQuery<T>(query, callback));
  }

  public static <T extends MLObject> Command constructCount(MLESQuery<T> query, CountCallback callback) {
    MLRequest request = buildRequest(query, true);
    return Command.createCommand(request,
        new TaskESCount(callback));
  }

  /**
   * A class name and a query body (raw or from a builder) are required.
   */
  private static <T extends MLObject> MLRequest buildRequest(MLESQuery<T> query, boolean count) {
    // Checks run in order: null query, empty class name, then validateQuery; each throws before
    // anything is encoded.
    Validator.assertNotNull(query, "Query");
    if (TextUtils.isEmpty(query.getClassName())) {
      throw MLExceptionHandler.missingClassName();
    }
    if (!query.validateQuery()) {
      throw new IllegalArgumentException("The search query has no query body.");
    }
    // getClassName is used unchanged: for "Post" the URL is <restApiUrl>/search/Post.
    String url = String.format("%s/search/%s", DalvoMex.restApiUrl, query.getClassName());
    JSONObject params;
    try {
      params = query.toREST();
      if (count) {
        // The flag is added to the object toREST returned, after toREST has built it.
        params.put("count", 1);
      }
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("query", e);
    }

    return new MLRequest.Builder()
        .url(url).method(MLRequest.POST)
        .body(MLRequest.Body.from(params))
        .headers(MLHeaders.defaultHeaders())
        .create();
  }
}
