/*
 * Wraps a JSON array of payment records into a POST command with the default headers.
 */
package com.dalvomex;

import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;

import org.json.JSONArray;

class PaymentCommandCreator {
    /**
     * Sends the order array to the payments path. No result handler is attached to the command;
     * PaymentEvent gives it a TaskEventually.
     */
    static Command constructAnalytics(JSONArray order) {
        // The URL is restApiUrl with /payments appended, and the array is the whole request body.
        String url = String.format("%s/payments", DalvoMex.restApiUrl);
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(MLRequest.POST)
                .body(MLRequest.Body.from(order))
                .headers(MLHeaders.defaultHeaders())
                .create();
        return Command.createCommand(request, null);
    }
}
