/*
 * Reduces the internal completion to a single done call carrying only the error, if any.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class RequestPasswordResetCallback extends MLCallback<Void> {

  public abstract void done(MLException e);

  @Override
  final void internalDone(Void returnValue, MLException e) {
    done(e);
  }

}
