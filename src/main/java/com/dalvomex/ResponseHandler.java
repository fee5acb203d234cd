/*
 * Base for the reply handlers. onSuccess is the hook BillRequestTask calls with a successful bill
 * response, and it does nothing by default. Both dispatch methods post the outcome to
 * DalvoMex.workerThread, so callbacks run there rather than on the thread that made the request.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ResponseHandler {
    public void onSuccess(BillRequestTask task, String paymentID, JSONObject response) throws JSONException, MLException {

    }

    protected void dispatchPayResult(final PayCallback callback, final String paymentID, final MLException e) {
        DalvoMex.workerThread.post(new Runnable() {
            @Override
            public void run() {
                callback.internalDone(paymentID, e);
            }
        });
    }

    protected void dispatchQueryResult(final QueryOrderCallback callback, final List<MLOrder> orders, final MLException e) {
        DalvoMex.workerThread.post(new Runnable() {
            @Override
            public void run() {
                callback.internalDone(orders, e);
            }
        });
    }

}
