package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A VerifyPhoneCallback is used to run code after verify a sms code.
 */
abstract public class VerifyPhoneCallback extends MLCallback<Void> {
    /**
     * Override this function with your desired callback.
     */
    abstract public void done(MLException e);

    /**
     * Final so subclasses implement only done; the Void result is dropped.
     */
    @Override
    final void internalDone(Void object, MLException exception) {
        done(exception);
    }
}
