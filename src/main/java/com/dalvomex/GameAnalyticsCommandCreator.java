/*
 * Wraps a JSON body in a POST to the analytics URL with the default headers, as a Command created
 * without a callback.
 */
package com.dalvomex;

import org.json.JSONObject;

class GameAnalyticsCommandCreator {

    public static Command constructAnalytics(JSONObject body) {
        String url = DalvoMex.analyticsApiUrl;
        int method = MLRequest.POST;
        MLRequest request = new MLRequest.Builder().url(url).method(method)
                .body(MLRequest.Body.from(body)).headers(MLHeaders.defaultHeaders()).create();
        return Command.createCommand(request, null);
    }
}
