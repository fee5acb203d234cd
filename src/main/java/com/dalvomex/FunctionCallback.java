package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * Callback for a function call; the result is null when the call failed.
 */
public abstract class FunctionCallback<T> extends MLCallback<T> {
    /**
     * Override this function with the code you want to run after the fetch call
     * completes. The function result parameter will contain the return of executed
     * function or null if it failed.
     * @param result The return of executed function or null if it failed.
     * @param e The error, or null if it succeeded.
     */
    public abstract void done(T result, MLException e);

    /**
     * Final, so subclasses override only done; the result goes through unchanged.
     */
    @Override
    final void internalDone(T result, MLException e) {
        done(result, e);
    }
}
