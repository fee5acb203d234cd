/*
 * Generic callback base whose done receives a typed result together with an MLException.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class RequestCallback<T> extends MLCallback<T> {
    public abstract void done(T result, MLException e);
}
