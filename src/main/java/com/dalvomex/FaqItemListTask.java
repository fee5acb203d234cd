/*
 * Turns a JSON array of FAQ items into MLFaqItem objects, collects them in items and passes that
 * list to the callback on success.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class FaqItemListTask extends TaskJSONArray {

    /**
     * This list is never cleared, so one instance serves one response, and reusing it would append
     * to the earlier results.
     */
    private List<MLFaqItem> items = new ArrayList<MLFaqItem>();

    FaqItemListTask(MLCallback<List<MLFaqItem>> callback) {
        super(callback);
    }

    @Override
    void validateResponse(JSONArray response) throws MLException {
        // An empty array is reported as not found rather than as an empty list.
        if (response == null || response.length() == 0) {
            throw MLExceptionHandler.notFound("MLFaqItem");
        }
    }

    @Override
    void handleEachObject(int index, JSONObject item) {
        MLFaqItem faqItem = MLFaqItem.create(MLFaqItem.class);
        faqItem.handleFetchResult(item);
        items.add(faqItem);
    }

    @Override
    void afterRequest(JSONArray datas) {
        // Delivers the list built up by handleEachObject; the array argument is not read.
        onSuccess(callback, items);
    }
}
