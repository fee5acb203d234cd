/*
 * Converts each object of a response array into an MLFaqItem through handleFetchResult and
 * collects them. The base array task calls validateResponse, then handleEachObject per element,
 * then afterRequest. The whole list reaches the callback once.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class TaskFindSectionItems extends TaskJSONArray {
    /**
     * Holds items in the order of the response array, one list per task.
     */
    private List<MLFaqItem> list;

    TaskFindSectionItems(MLCallback<List<MLFaqItem>> callback) {
        super(callback);
        list = new ArrayList<MLFaqItem>();
    }

    @Override
    void validateResponse(JSONArray jsonArray) throws MLException {
        if (jsonArray == null || jsonArray.length() == 0) {
            // The not-found error names MLFaqItem, so empty responses are told apart from those of
            // other tasks.
            throw MLExceptionHandler.notFound(MLFaqItem.class.getSimpleName());
        }
    }

    @Override
    void handleEachObject(int i, JSONObject jsonObject) {
        MLFaqItem faq = MLFaqItem.create(MLFaqItem.class);
        faq.handleFetchResult(jsonObject);
        list.add(faq);
    }

    @Override
    void afterRequest(JSONArray array) {
        onSuccess(callback, list);
    }
}
