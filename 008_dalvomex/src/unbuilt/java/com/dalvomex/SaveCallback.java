package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A SaveCallback is used to run code after saving a MLObject in a background thread.
 */
abstract public class SaveCallback extends MLCallback<Void> {

    /**
     * Override this function with your desired callback.
     *
     * @param e The exception raised by the save, else null if it succeeded.
     */
    public abstract void done(MLException e);

    /**
     * Final and public so no subclass can bypass done; the Void result carries nothing and is
     * dropped.
     */
    @Override
    final public void internalDone(Void object, MLException exception) {
        done(exception);
    }
}
