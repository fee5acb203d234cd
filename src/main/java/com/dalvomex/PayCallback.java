package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * Payment result callback; on success the value is the payment id or the channel's result code.
 */
public abstract class PayCallback extends MLCallback<String> {

    /**
     * Override this function with the code you want to run after the payment is complete.
     *
     * @param myObject The payment result.
     * @param e        The exception raised by the payment, or null if it succeeded.
     */
    public abstract void done(String myObject, MLException e);

    /* package */
    @Override
    final void internalDone( String myObject, MLException e) {
        done(myObject, e);
    }
}
