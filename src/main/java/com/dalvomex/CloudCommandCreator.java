/*
 * Builds the command that calls a named cloud function. The name goes into the URL path, the
 * optional parameters are encoded to JSON with pointer encoding and posted, and a TaskCloud wraps
 * the caller's callback to handle the response.
 */
package com.dalvomex;

import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONObject;

class CloudCommandCreator {

    static <T> Command constructCallFunction(String functionName, Map<String, ?> params, FunctionCallback<T> callback) {

        // The function name is required. params may be null, and then the request has no body.
        Validator.assertNotNull(functionName, "Function name");

        // The name is inserted as given, so "hello" gives <restApiUrl>/functions/hello.
        String url = String.format("%s/functions/%s", DalvoMex.restApiUrl, functionName);

        int method = MLRequest.POST;
        JSONObject requestBody = null;
        if (null != params) {
            // The cast relies on the encoder turning a Map into a JSONObject.
            requestBody = (JSONObject) MLEncoder.encode(params, PointerEncodingStrategy.getInstance());
        }
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(null == requestBody ? null : MLRequest.Body.from(requestBody))
                .headers(MLHeaders.defaultHeaders())
                .create();
        return Command.createCommand(request, new TaskCloud<T>(callback));
    }
}
