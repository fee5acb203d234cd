package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A ResetPasswordCallback is used to run code after requesting that an email be
 * sent to reset a user's password.
 */
abstract public class ResetPasswordCallback extends MLCallback<Void> {
    /**
     * Override this function with your desired callback.
     */
    abstract public void done(MLException e);

    /**
     * Final so the Void result is ignored and only the error, or null, reaches done.
     */
    @Override
    final void internalDone(Void object, MLException exception) {
        done(exception);
    }
}
