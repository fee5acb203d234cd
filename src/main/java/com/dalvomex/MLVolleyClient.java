/*
 * Runs an MLRequest synchronously on top of Volley and turns the outcome into an MLResponse or an
 * MLException. Each attempt is a FutureRequest whose RequestFuture is both Volley's listener and
 * the object the caller blocks on. The attempt goes onto a shared RequestQueue that is created on
 * first use. All retry decisions live in execute's loop, using the inherited retryTimes and
 * awaitTimeout. Failures that come out of the future pass through handleFutureException, which
 * unwraps them into a VolleyError for MLExceptionHandler.
 */
package com.dalvomex;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Volleys;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Default volley request client. Each request is queued on one shared RequestQueue and the
 * calling thread waits for its result, at most awaitTimeout ms per attempt. An attempt that gets
 * no answer from the server (a timeout or no connection) is tried again, up to retryTimes more
 * times; an answer with an error status is mapped to an MLException at once.
 */
class MLVolleyClient extends MLClient<Request<NetworkResponse>, NetworkResponse> {

    private final static String TAG = "ML[MLVolleyClient]";

    /**
     * Shared by every client. Results are handed over on the network thread that got them (the
     * RequestFuture only wakes the waiting caller), so no Looper is needed: a caller that waits on
     * the main thread or on the worker thread's handler never blocks its own delivery.
     */
    private static RequestQueue requestQueue;

    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The method is synchronized, so two threads calling it first at the same moment still
            // create only one queue. Nothing in this class clears the field afterwards.
            requestQueue = Volleys.newRequestQueue(DalvoMex.getApplicationContext(), new Executor() {
                @Override
                public void execute(Runnable command) {
                    command.run();
                }
            });
        }
        return requestQueue;
    }

    @Override
    public MLResponse execute(MLRequest request) throws MLException {
        int times = 0;
        while (true) {
            // A new FutureRequest with a fresh future is built for every attempt, because each
            // RequestFuture completes only once.
            FutureRequest volleyRequest = (FutureRequest) getRequest(request);
            getRequestQueue().add(volleyRequest);
            try {
                // get blocks this thread. With retryTimes 2 and awaitTimeout 10000, a request that
                // never gets an answer can block for about 30000 ms before timeoutError is thrown.
                return getResponse(volleyRequest.future.get(awaitTimeout, TimeUnit.MILLISECONDS));
            } catch (TimeoutException e) {
                // Cancelling tells Volley to drop the abandoned attempt, so a late answer cannot
                // reach the future that was given up on.
                volleyRequest.cancel();
                if (times < retryTimes) {
                    times++;
                    MLLog.d(TAG, "timeout, retry " + times + ": " + request.getUrl());
                    continue;
                }
                throw MLExceptionHandler.timeoutError();
            } catch (InterruptedException e) {
                volleyRequest.cancel();
                // Restores the interrupt flag that get cleared, so callers further up can still
                // see the interruption. An interrupt is never retried.
                Thread.currentThread().interrupt();
                throw MLExceptionHandler.volleyError(new VolleyError(e));
            } catch (ExecutionException e) {
                // Only attempts the server never answered (a timeout, no connection) are tried
                // again; an answer with an error status is mapped at once.
                VolleyError cause = e.getCause() instanceof VolleyError ? (VolleyError) e.getCause() : null;
                // Example: with retryTimes 1, a first attempt that fails with NoConnectionError
                // (networkResponse null) is retried once. A 500 answer carries a networkResponse
                // and goes straight to the mapping below.
                if (cause != null && cause.networkResponse == null && times < retryTimes) {
                    times++;
                    MLLog.d(TAG, "no response, retry " + times + ": " + request.getUrl());
                    continue;
                }
                // A one-element array lets the anonymous listener hand its exception back, because
                // handleFutureException calls the listener before it returns.
                final MLException[] reported = new MLException[1];
                handleFutureException(e, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reported[0] = MLExceptionHandler.volleyError(error);
                    }
                });
                if (reported[0] != null) {
                    throw reported[0];
                }
                // A server error without a body is not reported by handleFutureException.
                throw MLExceptionHandler.volleyError(cause);
            }
        }
    }

    /**
     * Volley numbers methods as MLRequest does (0 GET, 1 POST, 2 PUT, 3 DELETE). Volley itself
     * does not retry or cache; execute retries.
     */
    @Override
    Request<NetworkResponse> getRequest(MLRequest request) {
        FutureRequest volleyRequest = new FutureRequest(request, RequestFuture.<NetworkResponse>newFuture());
        // The Volley timeout equals awaitTimeout and its retry count is 0. Each queued request
        // therefore makes a single network try, and the loop in execute owns every retry.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(awaitTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequest.setShouldCache(false);
        return volleyRequest;
    }

    @Override
    MLResponse getResponse(NetworkResponse response) throws MLException {
        // Status code, headers and raw body bytes pass through unchanged. Only answers that Volley
        // delivered as successful reach this method; error statuses arrive through
        // ExecutionException instead.
        return new MLResponse(response.data, response.statusCode, response.headers);
    }

    /**
     * Unwraps the cause of a future failure into a VolleyError for the listener. A null listener
     * is ignored.
     */
    private void handleFutureException(Exception e, Response.ErrorListener errorListener) {

        // ServerError is tested first because it is itself a VolleyError and would otherwise fall
        // into the next branch. The listener gets a new VolleyError built from the same
        // networkResponse.
        if (e.getCause() instanceof ServerError) {
            ServerError se = (ServerError) e.getCause();
            // A server error with no response body reports nothing to the listener.
            if (se.networkResponse.data != null) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(new VolleyError(se.networkResponse));
                }
            }
        } else if (e.getCause() instanceof VolleyError) {
            // Covers the other Volley failures, such as TimeoutError or NoConnectionError, which
            // are passed on unchanged.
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

    /**
     * A Volley request for an MLRequest whose result goes to its RequestFuture.
     */
    private static class FutureRequest extends Request<NetworkResponse> {
        private final MLRequest request;
        private final RequestFuture<NetworkResponse> future;

        FutureRequest(MLRequest request, RequestFuture<NetworkResponse> future) {
            // The future is both the error listener given to super and the success target of
            // deliverResponse. setRequest links it back, so cancelling the future also cancels
            // this request.
            super(request.getMethod(), request.getUrl(), future);
            this.request = request;
            this.future = future;
            future.setRequest(this);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = request.getHeaders();
            return headers != null ? headers : super.getHeaders();
        }

        @Override
        public String getBodyContentType() {
            if (request.getBody() != null) {
                return request.getBody().getContentType();
            }
            return super.getBodyContentType();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            if (request.getBody() != null) {
                return request.getBody().getContent();
            }
            return super.getBody();
        }

        @Override
        protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
            // The whole NetworkResponse becomes the result, with no body parsing. The null cache
            // entry keeps it out of Volley's cache.
            return Response.success(response, null);
        }

        @Override
        protected void deliverResponse(NetworkResponse response) {
            // Completes the future and wakes the thread blocked in execute.
            future.onResponse(response);
        }
    }
}
