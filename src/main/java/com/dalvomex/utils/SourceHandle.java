/*
 * Abstract source that is read whole, as text or as bytes. The read methods may throw, while the
 * try variants are declared without exceptions. Subclasses report transfer progress through
 * broadcastProgressIfNeeded, which passes on the callback's answer to go on or cancel.
 */
package com.dalvomex.utils;

import com.dalvomex.exception.MLException;

import java.io.IOException;

/**
 * Something that can be read whole, as a string or as bytes: a file or an HTTP resource.
 */
public abstract class SourceHandle {

    public abstract String readString() throws MLException, IOException;

    public abstract String tryReadString();

    public abstract byte[] readBytes() throws MLException, IOException;

    public abstract byte[] tryReadBytes();

    /**
     * Tells the callback how far a transfer is; true (go on) when there is no callback.
     */
    protected boolean broadcastProgressIfNeeded(ProgressCallback progressCallback, int percentDone) {
        // A null callback short-circuits to true, so a transfer with no callback is never
        // cancelled.
        return progressCallback == null || progressCallback.onProgress(percentDone);
    }

    public static abstract class ProgressCallback {
        /**
         * @return false to cancel the transfer
         */
        public abstract boolean onProgress(int percentDone);
    }
}
