/*
 * Reads a response array into MLFaqSection objects, one per JSON object, and passes the full list
 * to the callback. Validation rejects an empty result before any element is handled. Element
 * handling and the final onSuccess are driven by the base array task.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class TaskFindSections extends TaskJSONArray {
    /**
     * Appended to in response order and delivered whole in afterRequest.
     */
    private List<MLFaqSection> list;

    TaskFindSections(MLCallback<List<MLFaqSection>> callback) {
        super(callback);
        list = new ArrayList<MLFaqSection>();
    }

    @Override
    void validateResponse(JSONArray jsonArray) throws MLException {
        if (jsonArray == null || jsonArray.length() == 0) {
            // The error is labelled "MLSection" by literal string, not by the class's simple name.
            throw MLExceptionHandler.notFound("MLSection");
        }
    }

    @Override
    void handleEachObject(int i, JSONObject jsonObject) {
        MLFaqSection faq = MLFaqSection.create(MLFaqSection.class);
        faq.handleFetchResult(jsonObject);
        list.add(faq);
    }

    @Override
    void afterRequest(JSONArray array) {
        onSuccess(callback, list);
    }
}
