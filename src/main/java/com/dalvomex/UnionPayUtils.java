/*
 * Starts a UnionPay app payment. After a non-positive fee is rejected, a BillRequestTask asks the
 * server for a bill, and on success the handler opens MLUnionPaymentActivity with the "tn" value
 * and the payment id. The result arrives later through the static pendingCallback, which that
 * activity calls once and then clears.
 */
package com.dalvomex;

import android.app.Activity;
import android.content.Intent;

import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionPayUtils {

    /**
     * Package-private and shared, so only one UnionPay payment can be pending at a time. A later
     * payment replaces the earlier callback.
     */
    static PayCallback pendingCallback;

    public static void pay(final Activity activity, String subject, int totalFee, String billNum, Integer billTimeout,
                           Map<String, String> extras, final PayCallback cb) {

        if (totalFee <= 0) {
            cb.internalDone(null, new MLException(new IllegalArgumentException("total fee must > 0")));
            return;
        }

        DalvoMex.cloudDataService.execute(new BillRequestTask(MLIapTransaction.PaySource.UNIPAY_APP, activity, billNum, billTimeout, extras, cb, subject, totalFee, new ResponseHandler() {
            @Override
            public void onSuccess(BillRequestTask task, String paymentID, JSONObject response) throws JSONException, MLException {
                // A missing "tn" key throws before the activity starts, and BillRequestTask
                // reports it as an MLException.
                String tn = response.getString("tn");

                Intent intent = new Intent();
                intent.setClass(activity, MLUnionPaymentActivity.class);
                intent.putExtra(MLUnionPaymentActivity.EXTRA_TN, tn);
                intent.putExtra(MLUnionPaymentActivity.EXTRA_ID, paymentID);
                pendingCallback = cb;
                activity.startActivity(intent);
            }
        }));
    }

}
