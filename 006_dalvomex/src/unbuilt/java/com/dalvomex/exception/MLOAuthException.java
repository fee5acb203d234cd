package com.dalvomex.exception;

/**
 * DalvoMex's OAuth related exception class.
 */
public class MLOAuthException extends MLServerException {
	/**
	 * Gets code 100 from the cause-only super constructor, and the HTTP status stays 0.
	 */
	public MLOAuthException(Throwable cause) {
		super(cause);
	}
}
