package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A callback with the result of a particular data.
 *
 */

public abstract class GetDataCallback extends MLCallback<byte[]> {

    /**
     * The result type is a raw byte array; done gets it unchanged.
     */
    public GetDataCallback() {
    }

    /**
     * Override this function with the code you want to run after the fetch is complete.
     *
     * @param data The data that was retrieved, or null if getting data failed.
     * @param e    The exception raised by the get, or null if it succeeded.
     */
    public abstract void done(byte[] data, MLException e);

    @Override
    final void internalDone(byte[] result, MLException e) {
        done(result, e);
    }
}
