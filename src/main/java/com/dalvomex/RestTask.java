/*
 * Base for request tasks. A subclass sets a Command, calls one of the request helpers inside
 * execute, and reports through onSuccess or onError. Each helper creates a client, executes
 * command.request, parses the body into the wanted type, and logs the request and response when
 * the log level is below DEBUG. An MLException from the client reaches the caller unchanged, while
 * a JSONException from parsing is turned into an unchecked RuntimeException after the request is
 * logged.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for tasks that run their Command's request. The command must be set before the request
 * helpers are called.
 */
abstract class RestTask {

    private static final String TAG = "ML[RestTask]";

    /**
     * Supplies the request the helpers send and, through its callback method, the way results are
     * delivered. The helpers dereference it, so it must be set before they run.
     */
    protected Command command;

    public void setCommand(Command command) {
        this.command = command;
    }

    abstract void execute();

    /**
     * Does nothing unless a subclass overrides it.
     */
    void cancel() {
    }

    <T> void onFinish(final MLCallback<T> callback, final T result, final MLException e) {
        // A null callback gets nothing. Without a command, the callback runs directly on the
        // calling thread. With one, delivery goes through command.callback.
        if (callback == null) {
            return;
        }
        if (command == null) {
            callback.internalDone(result, e);
        } else {
            // Command.callback receives a Runnable, so the thread that runs the callback is
            // decided by that method.
            command.callback(new Runnable() {
                @Override
                public void run() {
                    callback.internalDone(result, e);
                }
            });
        }
    }

    <T> void onSuccess(MLCallback<T> callback, T result) {
        onFinish(callback, result, null);
    }

    <T> void onError(MLCallback<T> callback, MLException e) {
        onFinish(callback, null, e);
    }

    /**
     * Turns a Command into a String.
     */
    protected String requestString() throws MLException {
        String response;
        String body;
        try {
            MLClient client = MLClient.newClient();
            MLResponse impResponse = client.execute(command.request);


            body = impResponse.parseResponse(String.class);
            response = body;
            // Logging comes after parsing, so a parse failure logs only the request and never the
            // response.
            logRequest(command);
            logResponse(body);
            return response;
        } catch (JSONException e) {
            logRequest(command);
            throw new RuntimeException("Unable to parse the response as String.\n" + e.getMessage());
        }
    }

    /**
     * Turns a Command into a JSONArray.
     */
    protected JSONArray requestJSONArray() throws MLException {
        JSONArray response;
        String body;
        try {
            MLClient client = MLClient.newClient();
            MLResponse impResponse = client.execute(command.request);

            response = impResponse.parseResponse(JSONArray.class);
            body = response.toString();
            logRequest(command);
            logResponse(body);
            return response;
        } catch (JSONException e) {
            logRequest(command);
            throw new RuntimeException("Unable to parse the response as JSONArray.\n" + e.getMessage());
        }
    }

    /**
     * Turns a Command into a JSONObject.
     */
    protected JSONObject requestJSONObject() throws MLException {
        JSONObject response;
        String body;
        try {
            MLClient client = MLClient.newClient();
            MLResponse impResponse = client.execute(command.request);

            response = impResponse.parseResponse(JSONObject.class);
            body = response.toString();
            logRequest(command);
            logResponse(body);
            return response;
        } catch (JSONException e) {
            logRequest(command);
            throw new RuntimeException("Unable to parse the response as JSONObject.\n" + e.getMessage());
        }
    }

    private void logResponse(String bodyString) {
        // Nothing is logged when the log level is DEBUG or higher.
        if (DalvoMex.getLogLevel() >= android.util.Log.DEBUG) {
            return;
        }

        MLLog.d(TAG, "Receive Response {\n");
        if (TextUtils.isEmpty(bodyString)) {
            MLLog.d(TAG, "}");
        } else if (bodyString.length() > 200) {
            // Bodies longer than 200 characters are cut for the log; e.g. a 350-character body
            // shows only characters 0 through 199.
            MLLog.d(TAG, "\n\tresponse=" + bodyString.substring(0, 200));
            MLLog.d(TAG, "\n}");
        } else {
            MLLog.d(TAG, "\n\tresponse=" + bodyString);
            MLLog.d(TAG, "\n}");
        }
    }

    /**
     * Logs url, headers, method and body, under the same level check as the response.
     */
    private void logRequest(Command command) {
        if (DalvoMex.getLogLevel() >= android.util.Log.DEBUG) {
            return;
        }
        // Every caller passes this.command, so this logs the same request the helper just
        // executed.
        MLRequest request = command.request;
        MLLog.d(TAG, "Send Request {\n");
        MLLog.d(TAG, "\turl=" + request.getUrl().toString());
        MLLog.d(TAG, "\n\theader=" + request.getHeaders());
        MLLog.d(TAG, "\n\tmethod=" + request.getMethodAsString());
        MLLog.d(TAG, "\n\tbody=" + request.getBodyAsString());
        MLLog.d(TAG, "\n}");
    }
}
