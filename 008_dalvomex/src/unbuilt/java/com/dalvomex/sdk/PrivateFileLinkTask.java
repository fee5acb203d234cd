/*
 * After a successful response, copies state from targetFile into linkedFile along with the
 * response JSON, then completes the callback with null. When linkedFile is null nothing is copied,
 * though the callback still fires.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class PrivateFileLinkTask extends ResponseCallbackTask {
    private MLPrivateFile targetFile;
    private MLPrivateFile linkedFile;

    PrivateFileLinkTask(MLPrivateFile file, MLPrivateFile linkedFile, MLCallback callback) {
        super(callback);
        this.targetFile = file;
        this.linkedFile = linkedFile;
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        if (linkedFile != null) {
            linkedFile.copyFrom(targetFile, object);
        }
        notifyCallback(callback, (Object) null);
    }
}
