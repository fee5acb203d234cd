package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.List;

/**
 * A callback with a list of objects matching the query.
 */

public abstract class FindCallback<T> extends MLCallback {

    public FindCallback() {
    }

    /**
     * Override this function with the code you want to run after the find is complete.
     *
     * @param result A List containing all objects matching the query, or null if it failed.
     * @param e      The exception raised by the find, or null if it succeeded.
     */
    public abstract void done(List<T> result, MLException e);

    public final void deliverResult(List<T> result, MLException e) {
        // If e is set, then the query failed to find anything, so result is expected to be null.
        done(result, e);
    }

    /**
     * Unchecked cast: list elements aren't verified here, so a wrong element type fails later,
     * where elements are read as T.
     */
    @Override
    void internalDone(Object result, MLException e) {
        deliverResult((List<T>) result, e);
    }
}
