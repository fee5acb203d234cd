/*
 * Builds an MLRequest to DalvoMex.serverUrl that carries the given JSON as its body with the
 * default headers, and wraps it in an HttpRequest with a null second argument.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;

import org.json.JSONObject;

public class ObjectRequestFactory {

    public static HttpRequest create(JSONObject data) {
        String url = DalvoMex.serverUrl;
        MLRequest request = new MLRequest.Builder()
            .url(url)
            .method(1)
            .body(MLRequest.Body.from(data))
            .headers(MLHeaders.getDefault())
            .build();
        return HttpRequest.create(request, null);
    }
}
