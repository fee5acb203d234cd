/*
 * Passes a progress value to done only when it is higher than any seen before; the error argument
 * is not passed on.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class ProgressCallback extends MLCallback<Integer> {

    /**
     * Starts at 0, so a report of 0 never reaches done.
     */
    private Integer maxProgressSoFar = 0;

    public abstract void done(int percentDone);

    @Override
    public final void internalDone(Integer percentDone, MLException e) {
        if (percentDone > maxProgressSoFar) {
            maxProgressSoFar = percentDone;
            done(percentDone);
        }
    }

}
