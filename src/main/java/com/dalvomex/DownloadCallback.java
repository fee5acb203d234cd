package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A callback for when you want to download file to local directory.
 *
 */

public abstract class DownloadCallback extends MLCallback<String> {
    /**
     * Receives the downloaded file's absolute path as a String, plus any error.
     */
    public abstract void done(String absolutePath, MLException e);

    @Override
    final void internalDone(String result, MLException e) {
        done(result, e);
    }
}
