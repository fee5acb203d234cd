/*
 * Applies the response JSON to the file as metadata, then completes the callback with null; file
 * is used without a null check, so it must be non-null.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class PrivateFileMetadataTask extends ResponseCallbackTask {
    private MLPrivateFile file;

    PrivateFileMetadataTask(MLPrivateFile file, MLCallback callback) {
        super(callback);
        this.file = file;
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        file.applyMetadata(object);
        notifyCallback(callback, (Object) null);
    }
}
