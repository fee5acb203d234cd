package com.dalvomex;

import com.dalvomex.sdk.CloudFunctionCaller;

import java.util.Map;

/**
 * The <code>MLCloudManager</code> class provides cloud functions' related services.
 */
public final class MLCloudManager {

    private MLCloudManager() {
        // do nothing.
    }

    /**
     * Tells server to execute the specified cloud function.
     * @param functionName function's name
     * @param parameters function's parameters
     * @param callback the callback to call when the request is complete.
     */
    public static <T> void callFunctionInBackground(final String functionName, final Map<String, ?> parameters,
                                                   final FunctionCallback<T> callback) {
        // Returns at once. The function runs on serviceManager, and its result reaches the caller
        // only through the callback.
        DalvoMex.serviceManager.submit(new Runnable() {
            public void run() {
                CloudFunctionCaller caller = CloudFunctionCaller.callFunction(functionName, parameters, callback);
                caller.execute();
            }
        });
    }
}
