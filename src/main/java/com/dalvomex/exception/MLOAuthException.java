/*
 * MLServerException subtype; every constructor passes straight to the parent, leaving the HTTP
 * status at 0.
 */
package com.dalvomex.exception;

public class MLOAuthException extends MLServerException {
  public MLOAuthException(Throwable detailException) {
    super(detailException);
  }

  public MLOAuthException(int code, String message) {
    super(code, message);
  }

  public MLOAuthException(String message) {
    super(message);
  }
}
