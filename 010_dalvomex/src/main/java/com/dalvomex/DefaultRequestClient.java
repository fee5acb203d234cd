package com.dalvomex;

import com.dalvomex.external.volley.NetworkResponse;
import com.dalvomex.external.volley.RequestQueue;
import com.dalvomex.external.volley.Response;
import com.dalvomex.external.volley.ServerError;
import com.dalvomex.external.volley.TimeoutError;
import com.dalvomex.external.volley.VolleyError;

import java.util.concurrent.TimeoutException;

/**
 * Default volley request client.
 */
class DefaultRequestClient {

    private final static String TAG = "ML[DefaultRequestClient]";



    private RequestQueue requestQueue;

    private static final DefaultRequestClient sInstance = new DefaultRequestClient();

    public static DefaultRequestClient getInstance() {
        return sInstance;
    }


    /**
     * Unwraps the cause of a future failure into a VolleyError for the listener. A null listener
     * is ignored.
     */
    private void handleFutureException(Exception e, Response.ErrorListener errorListener) {

        if (e.getCause() instanceof ServerError) {
            ServerError se = (ServerError) e.getCause();
            // A server error with no response body reports nothing to the listener.
            if (se.networkResponse.data != null) {
                NetworkResponse nr = se.networkResponse;
                if (errorListener != null) {
                    errorListener.onErrorResponse(new VolleyError(nr));
                }
            }
        } else if (e.getCause() instanceof VolleyError) {
            if (errorListener != null) {
                errorListener.onErrorResponse((VolleyError) e.getCause());
            }
        } else if (e.getCause() instanceof TimeoutException) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new TimeoutError());
            }
        } else {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e));
            }
        }
    }

}
