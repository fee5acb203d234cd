package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A VerifySmsCodeCallback is used to run code after verifying a user by sms code
 */
abstract public class VerifySmsCodeCallback extends MLCallback<Void> {
    /**
     * Override this function with your desired callback.
     */
    abstract public void done(MLException e);

    /**
     * Final so subclasses implement only done; the Void result is never passed on.
     */
    @Override
    final void internalDone(Void object, MLException exception) {
        done(exception);
    }
}
