/*
 * Adds an HTTP status code to MLException. Constructors that take no code set code 100, whether
 * they wrap a cause or take a message. Constructors without statusCode leave the status at 0 until
 * setHttpStatusCode is called.
 */
package com.dalvomex.exception;

/**
 * DalvoMex's Http related exception class.
 */
public class MLServerException extends MLException {
	protected int httpStatusCode;

	public MLServerException(Throwable theCause, int statusCode) {
		super(theCause);
		// super(theCause) takes no code, so code 100 is assigned after it.
		this.code = 100;
		this.httpStatusCode = statusCode;
	}

	public MLServerException(Throwable theCause) {
		super(theCause);
		this.code = 100;
	}

	public MLServerException(String theMessage, int statusCode) {
		super(100, theMessage);
		this.httpStatusCode = statusCode;
	}

	public MLServerException(String theMessage) {
		super(100, theMessage);
	}

	public MLServerException(int theCode, String theMessage, int statusCode) {
		super(theCode, theMessage);
		this.httpStatusCode = statusCode;
	}

	public MLServerException(int theCode, String theMessage) {
		super(theCode, theMessage);
	}

	public MLServerException() {
		// Code 100 with the message "connection failed".
		this("connection failed");
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}
}
