/*
 * Turns a JSON array of issues into MLIssue objects, collects them in issues and passes that list
 * to the callback on success.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class IssueListTask extends TaskJSONArray {

    /**
     * The list grows with each handled element and is never cleared, so an instance suits a single
     * response.
     */
    private List<MLIssue> issues = new ArrayList<MLIssue>();

    IssueListTask(MLCallback<List<MLIssue>> callback) {
        super(callback);
    }

    @Override
    void validateResponse(JSONArray response) throws MLException {
        if (response == null || response.length() == 0) {
            // Unlike the FAQ item task, this one passes no type name to notFound.
            throw MLExceptionHandler.notFound();
        }
    }

    @Override
    void handleEachObject(int index, JSONObject item) {
        MLIssue issue = MLIssue.create(MLIssue.class);
        issue.handleFetchResult(item);
        issues.add(issue);
    }

    @Override
    void afterRequest(JSONArray datas) {
        // Delivers the list built up by handleEachObject, not the raw array passed in.
        onSuccess(callback, issues);
    }
}
