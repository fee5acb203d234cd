package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A callback with the result of a private file meta data.
 *
 */

public abstract class GetMetaDataCallback extends MLCallback<MLPrivateFile> {

    /**
     * The result type is MLPrivateFile; done receives the file's metadata object.
     */
    public GetMetaDataCallback() {
    }

    /**
     * Override this function with the code you want to run after the data is ready.
     *
     * @param file A private file
     * @param e    The exception raised by the get, or null if it succeeded.
     */
    public abstract void done(MLPrivateFile file, MLException e);

    @Override
    final void internalDone(MLPrivateFile result, MLException e) {
        done(result, e);
    }
}
