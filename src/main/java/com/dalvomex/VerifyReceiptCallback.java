package com.dalvomex;

import com.dalvomex.exception.MLException;

abstract public class VerifyReceiptCallback extends MLCallback<Void> {

  /**
   * Override this method with your desired callback
   * @param e If invoked the verify of a product, e should be null if there is no exception occurs.
   */
  abstract public void done(MLException e);

  /**
   * Final so only done is overridden; the Void result carries nothing and is dropped.
   */
  @Override
  final void internalDone(Void object, MLException exception) {
    done(exception);
  }

}
