package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A callback for when you want to log out a user.
 *
 */

public abstract class LogOutCallback extends MLCallback<Void> {

    /**
     * Override this function with the code you want to run after the log out is complete.
     *
     * @param e The exception raised by the log out, or null if it succeeded.
     */
    public abstract void done(MLException e);

    /**
     * The Void result is dropped; only the exception reaches done.
     */
    @Override
    final void internalDone(Void result, MLException e) {
        done(e);
    }
}
