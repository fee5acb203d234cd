/*
 * Creates a bill on the server for one payment and routes the reply. run posts a JSON body to the
 * /maxpay/bill endpoint and reads code, err and id from the answer. It then either passes the
 * response to the channel's ResponseHandler.onSuccess or reports a failure through that handler's
 * dispatchPayResult. The instance fields only carry the constructor arguments from a channel
 * helper into run.
 */
package com.dalvomex;

import android.app.Activity;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.JSONDelegate;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class BillRequestTask implements Runnable {

    private static MLLocalCache requestCache;

    private String subject;

    private int totalFee;

    private String billNum;

    private Integer billTimeout;

    private Map<String, String> extras;

    private ResponseHandler responseHandler;

    private PayCallback callback;
    private MLIapTransaction.PaySource paySource;
    private Activity activity;

    static {
        requestCache = new MLLocalCache(DalvoMex.getSubCacheDir("PayRequestCache"), 5 * 1024 * 1024, 500);
    }

    public BillRequestTask(MLIapTransaction.PaySource paySource, Activity activity, String billNum, Integer billTimeout,
                           Map<String, String> extras, PayCallback cb, String subject, int totalFee,
                           ResponseHandler handler) {

        this.paySource = paySource;
        this.billNum = billNum;
        this.billTimeout = billTimeout;
        this.responseHandler = handler;
        this.extras = extras;
        this.callback = cb;
        this.subject = subject;
        this.totalFee = totalFee;
        this.activity = activity;
    }


    @Override
    public void run() {
        String url = String.format("%s/maxpay/bill", DalvoMex.restApiUrl);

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

            // A reply without "code" throws JSONException and ends in the second catch. A non-zero
            // code becomes an MLPayException carrying the server's code and err, and onSuccess is
            // then not called.
            int code = response.getInt("code");
            String err = response.optString("err");
            final String id = response.optString("id");
            if(code != 0) {
                responseHandler.dispatchPayResult(callback, null, new MLPayException(code, err));
                return;
            }

            // MLException and JSONException thrown inside onSuccess, such as a missing
            // channel-specific key, are caught below and reported to the same callback like
            // request failures.
            responseHandler.onSuccess(BillRequestTask.this, id, response);

        } catch (MLException e) {
            responseHandler.dispatchPayResult(callback, null, e);
        } catch (JSONException e) {
            responseHandler.dispatchPayResult(callback, null, new MLException(e));
        }
    }

    /**
     * Builds the bill body through JSONDelegate. The channel value is the PaySource string from
     * paySource.get(), so the server sees the channel chosen by the helper that created this task.
     */
    private JSONObject buildRequestBody() {
        JSONDelegate builder = new JSONDelegate();
        builder.putAlways("channel", paySource.get())
                .putAlways("billNum", billNum)
                .putAlways("totalFee", totalFee)
                .putAlways("subject", subject)
                .putIfNotEmpty("extras", JSONDelegate.wrap(extras).build())
                .putIfNotNull("billTimeout", billTimeout);
        return builder.build();
    }
}
