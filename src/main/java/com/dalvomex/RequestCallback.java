/*
 * Hands both the result and the error straight to the subclass's done; internalDone is final and
 * cannot be overridden.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class RequestCallback<T> extends MLCallback<T> {

    public abstract void done(T object, MLException e);

    @Override
    final void internalDone(T object, MLException e) {
        done(object, e);
    }
}
