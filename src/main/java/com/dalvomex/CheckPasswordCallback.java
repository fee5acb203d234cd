package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A callback for when you want to check a password.
 *
 */

public abstract class CheckPasswordCallback extends MLCallback {

    public CheckPasswordCallback() {
    }

    final void deliverResult(Void result, MLException e) {
        done(e);
    }

    /**
     * Any result is discarded and only the exception reaches done; the result is expected to be
     * null.
     */
    @Override
    void internalDone(Object result, MLException e) {
        deliverResult((Void) result, e);
    }

    /**
     * Override this function with the code you want to run after the password check is complete.
     *
     * @param e The exception raised by the password check, or null if it succeeded.
     */
    public abstract void done(MLException e);
}
