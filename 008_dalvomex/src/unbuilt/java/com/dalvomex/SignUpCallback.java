package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A SignUpCallback is used to run code after signing a MLUser up in a
 * background thread.
 */
abstract public class SignUpCallback extends MLCallback<Void> {

    /**
     * Override this function with your desired callback.
     */
    abstract public void done(MLException e);

    /**
     * Final so subclasses implement only done; the Void return value is dropped.
     */
    @Override
    final void internalDone(Void returnValue, MLException e) {
        done(e);
    }
}
