/*
 * An MLException with code -1 and the message "undefined exception occurs", with or without a
 * wrapped cause.
 */
package com.dalvomex.exception;

/**
 * An undefined exception occur
 */
public class MLUndefinedException extends MLException {
    public MLUndefinedException(Throwable cause) {
        super("undefined exception occurs", cause);
        this.code = -1;
    }

    public MLUndefinedException() {
        super(-1, "undefined exception occurs");
    }
}
