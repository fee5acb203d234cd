package com.dalvomex.sdk;

import com.dalvomex.FunctionCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONObject;

public class CloudFunctionCaller {

    public static <T> HttpRequest callFunction(String functionName, Map<String, ?> params, FunctionCallback<T> callback) {

        // The function name is required. params may be null, and then the body is built from null.
        Validator.assertNotNull(functionName, "Function name");

        String url = String.format("%s/functions/%s", DalvoMex.restApiUrl, functionName);

        int method = 1;
        JSONObject requestBody = null;
        if (null != params) {
            // The cast relies on the encoder turning a Map into a JSONObject.
            requestBody = (JSONObject) JsonEncoder.encode(params, DecodeOptions.getInstance());
        }
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(requestBody))
                .headers(MLHeaders.getDefaultHeaders())
                .build();
        return HttpRequest.create(request, new ResponseParseTask(callback));
    }
}
