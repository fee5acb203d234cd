package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A SendEmailCallback is used to run code after verifying a user by email
 */
abstract public class SendEmailCallback extends MLCallback<Void> {
    /**
     * Override this function with your desired callback.
     */
    abstract public void done(MLException e);

    /**
     * Final so only done is overridden; the Void result is never passed on.
     */
    @Override
    final void internalDone(Void object, MLException exception) {
        done(exception);
    }
}
