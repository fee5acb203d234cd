/*
 * Adapts the generic callback so that sign-up code sees only the error; internalDone is final and
 * just forwards it.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class SignUpCallback extends MLCallback<Void> {
  public abstract void done(MLException e);

  @Override
  final void internalDone(Void v, MLException e) {
    done(e);
  }
}
