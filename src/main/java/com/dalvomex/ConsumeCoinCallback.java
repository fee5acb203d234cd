package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * The typed result is the coin balance left after consuming, as a boxed Integer.
 */
public abstract class ConsumeCoinCallback extends MLCallback<Integer> {

    public ConsumeCoinCallback() {
    }

    /**
     * Override this function with the code you want to run
     *
     * @param result A virtual coin balance left after this consumption.
     * @param e      The exception raised by the consuming, or null if it succeeded.
     */
    public abstract void done(Integer result, MLException e);

    @Override
    final void internalDone(Integer result, MLException e) {
        done(result, e);
    }
}
