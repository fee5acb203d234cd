package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.List;

/**
  * A FindCallback is used to run code after a {@link MLQuery} is used to fetch a list of
  * {@link com.dalvomex.MLObject}s.
 */
public abstract class FindCallback<T> extends MLCallback<List<T>> {
    /**
     * Override this function with the code you want to run after the fetch call
     * completes. The objects array parameter will contain the
     * {@link com.dalvomex.MLObject}s that matched the query.
     * @param objects The objects matching the query, or null if it failed.
     */
    public abstract void done(List<T> objects, MLException e);

    /**
     * Final, so subclasses override only done; the list is passed through unchanged, null when the
     * fetch failed.
     */
    @Override
    final void internalDone(List<T> returnValue, MLException e) {
        done(returnValue, e);
    }
}
