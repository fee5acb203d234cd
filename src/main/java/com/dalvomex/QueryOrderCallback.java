package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.List;

/**
 * Query result callback; the list is null whenever e is set.
 */
public abstract class QueryOrderCallback extends MLCallback<List<MLOrder>> {
    /**
     * Override this function with the code you want to run after the query is complete.
     *
     * @param list    The orders found, or null if an error occurred.
     * @param e       The exception raised by the query, or null if it succeeded.
     */
    public abstract void done(List<MLOrder> list, MLException e);

    @Override
    final void internalDone(List<MLOrder> list, MLException e) {
        done(list, e);
    }
}
