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
}
