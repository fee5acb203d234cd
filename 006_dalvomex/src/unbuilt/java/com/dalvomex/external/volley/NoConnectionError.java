package com.dalvomex.external.volley;

/**
 * Indicates that there was no connection to the server.
 */
public class NoConnectionError extends NetworkError {
    /**
     * Carries no cause; use the other constructor to keep the underlying exception.
     */
    public NoConnectionError() {
        super();
    }

    public NoConnectionError(Throwable reason) {
        super(reason);
    }
}
