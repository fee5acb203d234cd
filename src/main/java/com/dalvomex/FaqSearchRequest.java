/*
 * Converts a search response into FAQ items for the callback. Each entry of the "hits" array holds
 * its data under "doc", which is loaded into a newly created item. The list reaches the callback
 * through onSuccess only after every hit has parsed.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FaqSearchRequest extends TaskJSONObject {

    FaqSearchRequest(MLCallback<List<MLFaqItem>> callback) {
        super(callback);
    }

    protected void handleResponse(JSONObject jo) throws MLException {
        JSONArray array = jo.optJSONArray("hits");
        // A missing or empty hits array is thrown as not-found, so the callback never receives an
        // empty list.
        if (array == null || array.length() == 0) {
            throw MLExceptionHandler.notFound();
        } else {
            List<MLFaqItem> items = parseItems(array);
            onSuccess(callback, items);
        }
    }

    private List<MLFaqItem> parseItems(final JSONArray array) throws MLException {
        List<MLFaqItem> result = new ArrayList<MLFaqItem>();
        JSONObject jo;
        JSONObject doc;

        int count = array.length();
        try {
            for (int i = 0; i < count; i++) {
                jo = array.getJSONObject(i);
                doc = jo.getJSONObject("doc");
                MLFaqItem item = MLFaqItem.create(MLFaqItem.class);
                item.handleFetchResult(doc);
                result.add(item);
            }
        } catch (JSONException e) {
            // One malformed hit fails the whole request, and items parsed before it are dropped.
            throw MLExceptionHandler.parseJsonError(e);
        }

        return result;
    }

}
