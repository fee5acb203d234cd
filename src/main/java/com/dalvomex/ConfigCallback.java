package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A callback with a config retrieved from the server
 *
 */

public abstract class ConfigCallback extends MLCallback {

    /**
     * You should override this callback to process returned config.
     *
     * @param config A ML Config we got from DalvoMex.
     * @param e      The exception raised by the fetch, or null if it succeeded.
     */
    public abstract void done(MLCloudConfig config, MLException e);

    public final void deliverResult(MLCloudConfig result, MLException e) {
        done(result, e);
    }

    /**
     * This is a raw MLCallback, so this cast is the only type check; anything but an MLCloudConfig
     * or null throws ClassCastException.
     */
    @Override
    void internalDone(Object result, MLException e) {
        deliverResult((MLCloudConfig) result, e);
    }
}
