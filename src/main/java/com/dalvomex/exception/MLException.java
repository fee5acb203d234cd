/*
 * Checked exception that carries an optional numeric code beside its message; constructors that
 * take no code leave it at 0, and getCode then returns 0.
 */
package com.dalvomex.exception;

/**
 * The base of the SDK's exceptions: a code and a message.
 */
public class MLException extends Exception {
    protected int code;

    public MLException(int theCode, String theMessage) {
        super(theMessage);
        this.code = theCode;
    }

    public MLException(String theMessage) {
        super(theMessage);
    }

    public MLException(Throwable cause) {
        super(cause);
    }

    public MLException(String theMessage, Throwable cause) {
        super(theMessage, cause);
    }

    public int getCode() {
        return code;
    }
}
