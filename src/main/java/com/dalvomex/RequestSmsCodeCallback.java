package com.dalvomex;

import com.dalvomex.exception.MLException;

abstract public class RequestSmsCodeCallback extends MLCallback<Void> {

    /**
     * Override this function with your desired callback.
     */
    public abstract void done(MLException e);

    /**
     * Final so subclasses implement only done; the Void result is always dropped.
     */
    @Override
    final void internalDone(Void object, MLException exception) {
        done(exception);
    }
}
