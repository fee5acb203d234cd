/*
 * VolleyError subtype, built either from a NetworkResponse or with no arguments.
 */
package com.dalvomex.external.volley;

public class ServerError extends VolleyError {
    public ServerError(NetworkResponse response) {
        super(response);
    }

    public ServerError() {
        super();
    }
}
