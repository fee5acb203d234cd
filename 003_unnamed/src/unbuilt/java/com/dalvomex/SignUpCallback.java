/*
 * Sign-up callback whose onSignUpComplete drops its user argument and calls done with the
 * exception alone.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class SignUpCallback extends MLCallback<Void> {
    public abstract void done(MLException e);

    public final void onSignUpComplete(Void user, MLException e) {
        done(e);
    }
}
