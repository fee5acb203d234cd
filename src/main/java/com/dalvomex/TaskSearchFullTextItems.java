/*
 * Handles a full-text search response object whose "hits" array holds matches, each with the item
 * data under "doc". Each doc becomes an MLFaqItem, and the resulting list goes to the callback in
 * one onSuccess call. Missing or empty hits are raised as not found, and a malformed hit becomes a
 * JSON parse error.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TaskSearchFullTextItems extends TaskJSONObject {

    TaskSearchFullTextItems(MLCallback<List<MLFaqItem>> callback) {
        super(callback);
    }

    @Override
    protected void handleResponse(JSONObject jsonObject) throws MLException {
        // optJSONArray returns null when "hits" is absent or not an array, so the check below
        // catches both cases.
        JSONArray hits = jsonObject.optJSONArray("hits");
        if (hits == null || hits.length() == 0) {
            throw MLExceptionHandler.notFound();
        }
        List<MLFaqItem> list = convertFindResponse(hits);
        onSuccess(callback, list);
    }

    private List<MLFaqItem> convertFindResponse(JSONArray results) throws MLException {
        List<MLFaqItem> list = new ArrayList<MLFaqItem>();
        int len = results.length();
        try {
            // Any hit failing the parse aborts the whole conversion, and no partial list is
            // returned.
            for (int i = 0; i < len; i++) {
                JSONObject jsonObject = results.getJSONObject(i);
                MLFaqItem faq = MLFaqItem.create(MLFaqItem.class);
                // Only the nested "doc" object is parsed; other fields of a hit are not read.
                JSONObject doc = jsonObject.getJSONObject("doc");
                faq.handleFetchResult(doc);
                list.add(faq);
            }
        } catch (JSONException e) {
            throw MLExceptionHandler.parseJsonError(e);
        }
        return list;
    }
}
