/*
 * Builds the command that uploads one analytics record: the JSON is posted to the analytics URL
 * with default headers, and because no task is attached, the command's own execute() returns at
 * once, leaving the request to be read through getRequest.
 */
package com.dalvomex;

import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;

import org.json.JSONObject;

class AnalyticsCommandCreator {

    /**
     * Posts to the analytics base URL with default headers and passes no response handler.
     */
    static Command constructAnalytics(JSONObject jsonObject){
        String url = DalvoMex.analyticsApiUrl;
        MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.POST)
                .body(MLRequest.Body.from(jsonObject)).headers(MLHeaders.defaultHeaders()).create();
        return Command.createCommand(request, null);
    }

}
