package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * 用于云端代码调用的回调
 *
 */

public abstract class FunctionCallback<T> extends MLCallback<T> {

    /**
     * T is the cloud function's result type; nothing here checks it at runtime.
     */
    public FunctionCallback() {
    }

    /**
     * Override this function with the code you want to run after the call is complete.
     *
     * @param object A object the result of the cloud function.
     * @param e      A MLException.
     */
    abstract public void done(T object, MLException e);
}
