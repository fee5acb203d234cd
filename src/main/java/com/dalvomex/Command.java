/*
 * Wraps one request and its RestTask so the task can reach the request and the callback handler
 * through its command. A creator builds the command, a caller runs execute() on some thread, the
 * task does the work, and results go through callback(), which posts to the handler if one is set.
 * Subclasses change the flow by overriding beforeExecute, validateResult or execute itself.
 */
package com.dalvomex;

import android.os.Handler;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

/**
 * Pairs a request with the task that handles its result. The constructor gives the task a back
 * reference.
 */
public class Command {
    public MLRequest request;
    RestTask task;
    private Handler handler;

    public Command(MLRequest request, RestTask task) {
        this.request = request;
        setTask(task);
        // Every command starts with callbacks routed to the main handler; callbackOn(null) turns
        // that off.
        callbackOn(DalvoMex.workerThread.getMainHandler());
    }

    /**
     * A new task is pointed back at this command; a null task is stored without touching the old
     * task's back reference.
     */
    void setTask(RestTask task) {
        this.task = task;
        if (null != task)
            task.setCommand(this);
    }

    static Command createCommand(MLRequest request, RestTask task) {
        return new Command(request, task);
    }

    /**
     * Callbacks are posted to the given handler. A null handler runs them on the thread that
     * executes the command.
     */
    public Command callbackOn(Handler handler) {
        // Returns this, so it can be chained after a creator call.
        this.handler = handler;
        return this;
    }

    /**
     * Sets the handler to the main thread's handler, the same one the constructor sets.
     */
    public Command callbackOnMainHandler() {
        handler = DalvoMex.workerThread.getMainHandler();
        return this;
    }

    /**
     * Throws the exception Validator reports for the response. Otherwise it returns the same
     * object.
     */
    public JSONObject validateResult(JSONObject json) throws MLException {
        // Validator returns null for an acceptable response.
        MLException e = Validator.validate(json);
        if (e != null)
            throw e;
        return json;
    }

    /**
     * Does nothing when beforeExecute() is false or there is no task. Subclasses override
     * beforeExecute to skip the work. Runs on the calling thread.
     */
    public void execute() {
        if (!beforeExecute() || task == null)
            return;
        task.execute();
    }

    protected boolean beforeExecute() {
        return true;
    }

    /**
     * Without a handler, the runnable runs synchronously on the calling thread.
     */
    public void callback(Runnable runnable) {
        if (null != handler)
            handler.post(runnable);
        else
            runnable.run();
    }

    public MLRequest getRequest() {
        return request;
    }

    /**
     * Sends nothing. execute() only reports the given result and exception to the callback.
     */
    static <T> Command idle(final MLCallback<T> callback, final T result, final MLException e) {
        // Request and task are both null, so getRequest returns null and only this execute does
        // anything; the callback runs on the executing thread, not through the handler.
        return new Command(null, null) {
            @Override
            public void execute() {
                if (null != callback)
                    callback.internalDone(result, e);
            }
        };
    }
}
