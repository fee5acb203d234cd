/*
 * Adapts the generic callback to a done that receives only the error; the Void value is dropped.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class RequestPhoneVerifyCallback extends MLCallback<Void> {

    public abstract void done(MLException e);

    @Override
    final void internalDone(Void value, MLException e) {
        done(e);
    }

}
