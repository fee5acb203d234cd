package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONArray;

/**
 * A callback for a batch copy files operation.
 *
 */

public abstract class BatchCopyFileCallback extends MLCallback<JSONArray> {


    /**
     * Holds no state; subclasses only implement done, which receives failed entries as a
     * JSONArray.
     */
    public BatchCopyFileCallback() {

    }

    /**
     * Override this function with the code you want to run after the copying is complete.
     *
     * @param result A List containing information of fail output.
     * @param e      The exception raised by the copy, or null if it succeeded.
     */
    public abstract void done(JSONArray result, MLException e);

    @Override
    final void internalDone(JSONArray result, MLException e) {
        done(result, e);
    }
}
