package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A callback for when you want to change a user's password.
 *
 */

public abstract class ChangePasswordCallback extends MLCallback<Void> {

    public ChangePasswordCallback() {

    }

    /**
     * The Void result is always dropped; only the exception is forwarded to done(MLException).
     */
    public final void deliverResult(Void result, MLException e) {
        done(e);
    }

    /**
     * Override this function with the code you want to run after the password change is complete.
     *
     * @param e The exception raised by change password, or null if it succeeded.
     */
    public abstract void done(MLException e);

    @Override
    final void internalDone(Void result, MLException e) {
        deliverResult(result, e);
    }
}
