package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A callback with the result of a particular MLObject.
 *
 */

public abstract class GetCallback<T extends MLObject> extends MLCallback {

    public GetCallback() {
    }

    /**
     * Override this function with the code you want to run after the fetch is complete.
     *
     * @param object The object that was retrieved, or null if it did not succeed.
     * @param e      The exception raised by the find, or null if it succeeded.
     */
    public abstract void done(T object, MLException e);

    /**
     * Passes the object and error on to {@link #done}.
     *
     * @param object     The object represented with MLObject.
     * @param e  The MLException raised.
     */
    public final void deliverResult(T object, MLException e) {
        done(object, e);
    }

    /**
     * Erasure makes this cast check only for MLObject, T's bound; the exact subtype is not
     * verified here.
     */
    @Override
    void internalDone(Object result, MLException e) {
        deliverResult((T)result,e);
    }
}
