/*
 * Applies the response JSON to the file as an update when a file was given, then completes the
 * callback with null; a null file only skips the update.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class PrivateFileUpdateTask extends ResponseCallbackTask {
    private MLPrivateFile file;

    PrivateFileUpdateTask(MLPrivateFile file, MLCallback callback) {
        super(callback);
        this.file = file;
    }

    @Override
    protected void handleResponse(JSONObject object) throws MLException {
        if (file != null) {
            file.applyUpdate(object);
        }
        notifyCallback(callback, (Object) null);
    }
}
