/*
 * Carries an error code together with an HTTP status. Constructors that take no status leave
 * httpStatusCode at 0. Constructors built from a Throwable or from a bare message set code 100,
 * and the no-argument form uses the message "connection failed".
 */
package com.dalvomex.exception;

/**
 * http error exception
 *
 */
public class MLServerException extends MLException {
  protected int httpStatusCode;

  public MLServerException(Throwable detailException, int httpStatusCode) {
    super(detailException);
    // The code is assigned after super, so it overrides whatever the parent Throwable constructor
    // set.
    code = 100;
    this.httpStatusCode = httpStatusCode;
  }

  public MLServerException(Throwable detailException) {
    super(detailException);
    code = 100;
  }

  public MLServerException(String message, int httpStatusCode) {
    super(100, message);
    this.httpStatusCode = httpStatusCode;
  }

  public MLServerException(String message) {
    super(100, message);
  }

  public MLServerException(int code, String message, int httpStatusCode) {
    super(code, message);
    this.httpStatusCode = httpStatusCode;
  }

  public MLServerException(int code, String message) {
    super(code, message);
  }

  public MLServerException() {
    this("connection failed");
  }

  public void setHttpStatusCode(int code) {
    this.httpStatusCode = code;
  }

  public int getHttpStatusCode() {
    return httpStatusCode;
  }
}
