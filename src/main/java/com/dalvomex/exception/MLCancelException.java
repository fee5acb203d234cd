/*
 * MLException for an operation the user cancelled, with a fixed message.
 */
package com.dalvomex.exception;

public class MLCancelException extends MLException {

    public MLCancelException() {
        super("User cancel the operation.");
    }

}
