/*
 * Fixed-message MLException whose code is -1, matching unknownError.
 */
package com.dalvomex.exception;

public class MLUndefinedException extends MLException {
  public MLUndefinedException() {
    super(-1, "undefined exception occurs");
  }
}
