/*
 * Server exception for timeouts, always with code 124 and HTTP status 408.
 */
package com.dalvomex.exception;

import java.net.HttpURLConnection;

/**
 * timeout exception
 *
 */
public class MLTimeoutException extends MLServerException {
  public MLTimeoutException() {
    super(124, "timeout error occurs", HttpURLConnection.HTTP_CLIENT_TIMEOUT);
  }
}
