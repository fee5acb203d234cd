package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A callback with an integer result.
 *
 */

public abstract class CountCallback extends MLCallback<Integer> {

    public CountCallback() {
    }

    /**
     * Override this function with the code you want to run after the count is complete.
     *
     * @param count The number of MLObjects matching the query, or -1 if it failed.
     * @param e     The exception raised by the count, or null if it succeeded.
     */
    public abstract void done(int count, MLException e);

    /**
     * On error the result is ignored and done gets -1; on success the Integer is unboxed.
     */
    public final void deliverResult(Integer result, MLException e) {
        if (e == null) {
            done(result, null);
        } else {
            done(-1, e);
        }
    }

    @Override
    final void internalDone(Integer result, MLException e) {
        deliverResult(result, e);
    }
}
