/*
 * Looks up payment records. run posts a filter body to the /maxpay/records endpoint and turns the
 * "results" array into MLOrder objects. Either the list or an error goes to the QueryOrderCallback
 * through ResponseHandler.dispatchQueryResult, so the callback runs on DalvoMex.workerThread.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.JSONDelegate;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QueryOrderTask implements Runnable {
    private String channel;

    private String billNum;

    private String status;

    private long startTime;

    private long endTime;

    private int skip;

    private int limit;

    private QueryOrderCallback callback;

    private ResponseHandler responseHandler;

    /**
     * MLPayManager passes only billNum, an optional channel, and null or 0 for the remaining
     * filters.
     */
    public QueryOrderTask(String channel, String billNum, String status, long startTime, long endTime, int skip, int limit, QueryOrderCallback callback) {
        this.channel = channel;
        this.billNum = billNum;
        this.status = status;
        this.startTime = startTime;
        this.endTime = endTime;
        this.skip = skip;
        this.limit = limit;
        this.callback = callback;

        // ResponseHandler is abstract but declares no abstract methods, so an empty anonymous
        // subclass is enough to reach its dispatch helpers.
        this.responseHandler = new ResponseHandler() { };
    }

    @Override
    public void run() {
        String url = String.format("%s/maxpay/records", DalvoMex.restApiUrl);

        int method = 1;
        JSONObject body = buildRequestBody();

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(body))
                .headers(MLHeaders.defaultHeaders())
                .build();

        try {
            MLClient client = MLClient.newClient();
            MLResponse mlResponse = client.execute(request);
            JSONObject response = mlResponse.parseResponse(JSONObject.class);

            int code = response.getInt("code");
            String err = response.optString("err");
            JSONArray results = response.optJSONArray("results");
            // An empty or missing results array counts as an error, so the callback never receives
            // an empty list.
            if(code != 0 || results == null || results.length() == 0) {
                // When the server reports success with no rows and no err, the code becomes 101
                // with "Object not found.". A non-zero code keeps the server's own code, and err
                // may be empty.
                if(TextUtils.isEmpty(err) && code == 0){
                    code = 101;
                    err = "Object not found.";
                }
                responseHandler.dispatchQueryResult(callback, null, new MLPayException(code, err));
                return;
            }
            // An element that is not a JSON object throws JSONException here and is reported as an
            // MLException wrapping it.
            List<MLOrder> orders = MLOrder.fromJSONArray(results);
            responseHandler.dispatchQueryResult(callback, orders, null);

        } catch (MLException e) {
            responseHandler.dispatchQueryResult(callback, null, e);
        } catch (JSONException e) {
            responseHandler.dispatchQueryResult(callback, null, new MLException(e));
        }
    }

    private JSONObject buildRequestBody() {
        JSONDelegate builder = new JSONDelegate();
        builder.putIfNotNull("channel", channel)
                .putAlways("billNum", billNum)
                .putIfNotNull("status", status)
                .putIfLargerThanZero("startTime", startTime)
                .putIfLargerThanZero("endTime", endTime)
                .putIfLargerThanZero("skip", skip)
                .putIfLargerThanZero("limit", limit);
        return builder.build();
    }

}
