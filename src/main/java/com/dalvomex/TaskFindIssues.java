/*
 * Turns each JSON object of a response array into an MLIssue and gathers them. The base array task
 * drives validateResponse, handleEachObject and afterRequest. The finished list goes to the
 * callback in one onSuccess call.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class TaskFindIssues extends TaskJSONArray {
    /**
     * Filled in array order by handleEachObject, and the task owns it.
     */
    private List<MLIssue> list;

    TaskFindIssues(MLCallback<List<MLIssue>> callback) {
        super(callback);
        list = new ArrayList<>();
    }

    @Override
    void validateResponse(JSONArray jsonArray) throws MLException {
        // A null or empty array is reported as not found, not as an empty list.
        if (jsonArray == null || jsonArray.length() == 0) {
            throw MLExceptionHandler.notFound();
        }
    }

    @Override
    void handleEachObject(int i, JSONObject jsonObject) {
        MLIssue obj = MLIssue.create(MLIssue.class);
        obj.handleFetchResult(jsonObject);
        list.add(obj);
    }

    @Override
    void afterRequest(JSONArray array) {
        onSuccess(callback, list);
    }
}
