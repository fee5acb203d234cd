package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A callback for when you want to delete a file.
 *
 */

public abstract class DeleteCallback extends MLCallback<Void> {
    /**
     * Override this function with the code you want to run after the delete is complete.
     *
     * @param e The exception raised by the delete, or null if it succeeded.
     */
    public abstract void done(MLException e);

    /**
     * The Void result is dropped; only the exception reaches done.
     */
    @Override
    final void internalDone(Void result, MLException e) {
        done(e);
    }
}
