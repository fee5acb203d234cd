package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A callback for when you want to log in a user.
 *
 */

public abstract class LogInCallback extends MLCallback {

    public LogInCallback() {

    }

    /**
     * Override this function with the code you want to run after the log in is complete.
     *
     * @param user The user that logged in, or null if it did not succeed.
     * @param e    The exception raised by the log in, or null if it succeeded.
     */
    public abstract void done(MLUser user, MLException e);

    public final void deliverResult(MLUser user, MLException e) {
        done(user, e);
    }

    /**
     * The result must be an MLUser or null, otherwise the cast throws ClassCastException.
     */
    @Override
    void internalDone(Object result, MLException e) {
        deliverResult((MLUser) result, e);
    }
}
