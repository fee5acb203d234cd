/*
 * Wraps a JSON body in a request to the analytics URL with the default headers and no callback,
 * and returns the created HttpRequest.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;

import org.json.JSONObject;

public class JsonPostRequest {
    public static HttpRequest sendPost(JSONObject body) {
        String url = DalvoMex.analyticsUrl;
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .body(MLRequest.Body.from(body))
                .headers(MLHeaders.getDefaultHeaders())
                .build();
        return HttpRequest.create(request, null);
    }
}
