/*
 * Save callback whose internalDone casts the result to Void and hands only the exception on to
 * done.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class SaveCallback extends MLCallback {
    public abstract void done(MLException e);

    public final void onSaveComplete(Void ret, MLException e) {
        done(e);
    }

    @Override
    void internalDone(Object t, MLException e) {
        onSaveComplete((Void) t, e);
    }
}
