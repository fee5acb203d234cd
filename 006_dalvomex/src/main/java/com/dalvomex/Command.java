package com.dalvomex.sdk;

import android.os.Handler;

import com.dalvomex.MLCallback;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

/**
 * Pairs a request with the task that handles its result. setCallback gives the task a back
 * reference.
 */
public class HttpRequest {
    public MLRequest request;
    public BaseTask callback;
    private Handler handler;

    HttpRequest(MLRequest request, BaseTask callback) {
        this.request = request;
        setCallback(callback);
        setHandler(DalvoMex.restWorker.getHandler());
    }

    public void setCallback(BaseTask callback) {
        this.callback = callback;
        if (null != callback)
            callback.setRequest(this);
    }

    public static HttpRequest create(MLRequest request, BaseTask callback) {
        return new HttpRequest(request, callback);
    }

    public HttpRequest setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Sets the handler to the rest worker's handler, the same one the constructor sets.
     */
    public HttpRequest useMainThread() {
        handler = DalvoMex.restWorker.getHandler();
        return this;
    }

    /**
     * Throws the exception Validator reports for the response. Otherwise it returns the same
     * object.
     */
    public JSONObject validateResponse(JSONObject json) throws MLException {
        MLException e = Validator.validate(json);
        if (e != null)
            throw e;
        return json;
    }

    /**
     * Does nothing when isReady() is false or there is no task. Subclasses override isReady to
     * skip the work.
     */
    public void complete() {
        if (!isReady() || callback == null)
            return;
        callback.execute2();
    }

    protected boolean isReady() {
        return true;
    }

    /**
     * Without a handler, the runnable runs synchronously on the calling thread.
     */
    public void postResult(Runnable runnable) {
        if (null != handler)
            handler.post(runnable);
        else
            runnable.run();
    }

    public MLRequest getRequest() {
        return request;
    }

    /**
     * Sends nothing. complete() only reports the given result and exception to the callback.
     */
    public static <T> HttpRequest ofResult(final MLCallback<T> callback, final T result, final MLException e) {
        return new HttpRequest(null, null) {
            @Override
            public void complete() {
                if (null != callback)
                    callback.internalDone(result, e);
            }
        };
    }
}
