package com.dalvomex;

import com.dalvomex.exception.MLException;

abstract public class ValidateUsernameCallback extends MLCallback<Void> {

    /**
     * Override this function with your desired callback.
     * @param e Exception throw out when error occur
     */
    abstract public void done(MLException e);

    /**
     * Final so only done is overridden; the Void return value is always dropped.
     */
    @Override
    final void internalDone(Void returnValue, MLException e) {
        done(e);
    }
}
