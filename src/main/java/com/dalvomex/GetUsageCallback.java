package com.dalvomex;

import android.support.v4.util.Pair;

import com.dalvomex.exception.MLException;

public abstract class GetUsageCallback extends MLCallback<Pair<Integer, Long>> {

    public GetUsageCallback() {
    }

    /**
     * The Integer and Long of the Pair match transferTimes and traffic.
     */
    public abstract void done(int transferTimes, long traffic, MLException e);

    /**
     * An error comes with no Pair; done then gets 0 and 0 with the exception.
     */
    @Override
    final void internalDone(Pair<Integer, Long> result, MLException e) {
        if (result == null) {
            done(0, 0L, e);
        } else {
            done(result.first, result.second, e);
        }
    }
}
