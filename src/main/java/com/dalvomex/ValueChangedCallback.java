package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A ValueChangedCallback is used to run code after Cloud config property changed
 */
abstract public class ValueChangedCallback extends MLCallback {
  /**
   * Override this function with your desired callback.
   * @param config The changed config, or null if an error occurred
   */
  public abstract void done(MLCloudConfig config);
  /**
   * On error the object is ignored and done gets null, so a failure and a missing config look
   * alike.
   */
  @Override
  final void internalDone(Object object, MLException e) {
    done(e == null ? (MLCloudConfig) object : null);
  }
}
