/*
 * Collects FAQ sections from a JSON array response and hands the list to the callback in
 * afterRequest. An absent or empty array is reported as not-found for "MLSection".
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SectionListRequest extends TaskJSONArray {
    /**
     * This list grows with each handleEachObject call and is never cleared, so reusing an instance
     * would append to earlier results.
     */
    private List<MLFaqSection> sections = new ArrayList<MLFaqSection>();

    SectionListRequest(MLCallback<List<MLFaqSection>> callback) {
        super(callback);
    }

    void validateResponse(JSONArray jsonArray) throws MLException {
        if (jsonArray == null || jsonArray.length() == 0) {
            throw MLExceptionHandler.notFound("MLSection");
        }
    }

    void handleEachObject(int position, JSONObject jo) {
        MLFaqSection section = MLFaqSection.create(MLFaqSection.class);
        section.handleFetchResult(jo);
        sections.add(section);
    }

    void afterRequest(JSONArray resultArray) {
        onSuccess(callback, sections);
    }
}
