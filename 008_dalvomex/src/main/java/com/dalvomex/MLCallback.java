package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * internalDone is a no-op hook. Subclasses override it to receive either a result or an
 * MLException.
 */
public abstract class MLCallback<T> {
    // Do nothing. For internal use only.
    public void internalDone(T t, MLException e) {
        // do nothing
    }
}
