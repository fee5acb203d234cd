/*
 * Reports progress to done only when a value rises above the last one, starting from 0, so 10, 10,
 * 5, 20 calls done with 10 and 20.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class ProgressCallback extends MLCallback<Integer> {
    private Integer lastProgress = 0;

    public abstract void done(int i);

    public final void updateProgress(Integer progress, MLException dalvoMexException) {
        if (progress > lastProgress) {
            lastProgress = progress;
            done(progress);
        }
    }
}
