/*
 * Finishes a directory creation: the given private file, if any, takes the server reply, then the
 * callback gets success with no value.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskCreateDirectory extends TaskJSONObject {

    private MLPrivateFile object;

    TaskCreateDirectory(MLPrivateFile file, MLCallback callback) {
        super(callback);
        this.object = file;
    }

    @Override
    protected void handleResponse(JSONObject response) throws MLException {
        if (object != null) {
            object.handleDirectoryCreatedResult(response);
        }
        onSuccess(callback, null);
    }
}
