package com.dalvomex;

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
        // Returns at once. The function runs on cloudDataService, and its result reaches the caller
        // only through the callback.
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                Command caller = CloudCommandCreator.constructCallFunction(functionName, parameters, callback);
                caller.execute();
            }
        });
    }
}
