/*
 * Builds network commands for the help-center FAQ. Each method turns its input into an MLRequest
 * against DalvoMex.restApiUrl with the default headers. It then pairs that request with a task
 * that hands results to the caller's FindCallback. Section and item queries POST the query's REST
 * JSON, while full-text search sends a GET with everything in the query string. A JSONException
 * while building a body is rethrown through MLExceptionHandler.encodeJsonError instead of being
 * passed to the callback.
 */
package com.dalvomex;

import android.net.Uri;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

class FaqCommandCreator {

    public static Command constructQuerySections(MLQuery<MLFaqSection> query, final FindCallback<MLFaqSection> doneCallback) {
        final String url = String.format("%s/help/faq/section/app", DalvoMex.restApiUrl);
        // POST
        final int method = MLRequest.POST;
        JSONObject json = null;
        try {
            json = query.toREST();
        } catch (final JSONException e) {
            throw MLExceptionHandler.encodeJsonError("query", e);
        }
        final MLRequest request = new MLRequest.Builder().url(url).method(method).body(MLRequest.Body.from(json)).headers(MLHeaders.defaultHeaders()).create();
        return Command.createCommand(request, new TaskFindSections(doneCallback));
    }

    public static Command constructQueryItems(MLQuery<MLFaqItem> query, final FindCallback<MLFaqItem> doneCallback) {
        final String url = String.format("%s/help/faq/item/find", DalvoMex.restApiUrl);
        // POST
        final int method = MLRequest.POST;
        JSONObject json = null;
        try {
            json = query.toREST();
            // Only item queries add the device locale as langCode to the query JSON; section
            // queries send the query unchanged.
            json.put("langCode", DeviceInfo.getLocale());
        } catch (final JSONException e) {
            throw MLExceptionHandler.encodeJsonError("query", e);
        }
        final MLRequest request = new MLRequest.Builder().url(url).method(method).body(MLRequest.Body.from(json)).headers(MLHeaders.defaultHeaders()).create();
        return Command.createCommand(request, new TaskFindSectionItems(doneCallback));
    }

    public static Command constructFullTextSearchItems(String q, final FindCallback<MLFaqItem> doneCallback) {
        // Uri.encode escapes the search text, so characters such as spaces or & cannot split the
        // query string. platform is always sent as 1, and langCode is the device locale.
        final String url = String.format("%s/help/faq/searchItem?q=%s&platform=1&langCode=%s", DalvoMex.restApiUrl, Uri.encode(q), DeviceInfo.getLocale());
        // GET
        final int method = MLRequest.GET;
        final MLRequest request = new MLRequest.Builder().url(url).method(method).headers(MLHeaders.defaultHeaders()).create();
        return Command.createCommand(request, new TaskSearchFullTextItems(doneCallback));
    }
}
