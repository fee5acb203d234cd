package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * The typed result is the coin balance after earning, as a boxed Integer.
 */
public abstract class EarnCoinCallback extends MLCallback<Integer> {

    public EarnCoinCallback() {
    }

    /**
     * Override this function with the code you want to run
     *
     * @param result A virtual coin balance new after this earning.
     * @param e      The exception raised by the earning, or null if it succeeded.
     */
    public abstract void done(Integer result, MLException e);

    @Override
    final void internalDone(Integer result, MLException e) {
        done(result, e);
    }
}
