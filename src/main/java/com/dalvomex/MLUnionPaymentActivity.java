/*
 * Hosts the UnionPay plugin. It reads the transaction number and payment id that UnionPayUtils
 * placed in its intent and starts UPPayAssistEx. In onActivityResult it turns the plugin's
 * pay_result string into one call to UnionPayUtils.pendingCallback, then finishes.
 */
package com.dalvomex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalvomex.exception.MLCancelException;
import com.dalvomex.exception.MLException;
import com.unionpay.UPPayAssistEx;

public class MLUnionPaymentActivity extends Activity {

    public static final String EXTRA_TN = "tn";
    public static final String EXTRA_ID = "id";

    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startUnionPay();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes startUnionPay read the new intent's extras instead of the ones the
        // activity was first started with.
        setIntent(intent);

        startUnionPay();
    }

    private void startUnionPay() {

        Bundle bundle = getIntent().getExtras();
        if (null == bundle) return;

        String tn = bundle.getString(EXTRA_TN); // 银联订单号
        // Kept in a field because the plugin's result in onActivityResult does not carry it, and a
        // success reports it as the result.
        orderId  = bundle.getString(EXTRA_ID);

        String mode = "00";
        if(MLPayManager.isSandbox()) {
            mode = "01";
        }

        try {
            UPPayAssistEx.startPay(this, null, null, tn, mode);
        } catch (SecurityException e) {
            // A SecurityException from startPay is reported at once through the pending callback.
            notifyResult(null, new MLException(e));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no result data, no callback runs and the activity is not finished.
        if (null == data) {
            return;
        }

        Bundle extras = data.getExtras();
        String cb = extras.getString("pay_result");

        // The comparison ignores case. Only "success" passes the payment id on, and any other
        // value, including a missing one, becomes code -1.
        if ("success".equalsIgnoreCase(cb)) {
            notifyResult(orderId, null);
        } else if ("fail".equalsIgnoreCase(cb)) {
            notifyResult(null, new MLPayException("Pay failed"));
        } else if ("cancel".equalsIgnoreCase(cb)) {
            notifyResult(null, new MLCancelException());
        } else {
            notifyResult(null, new MLPayException(-1, "Unknown error."));
        }

        this.finish();
    }

    private void notifyResult(String result, MLException e) {
        // Calls the shared callback and then clears it, so each payment is reported at most once.
        // A result that arrives after the callback is cleared is dropped.
        if(UnionPayUtils.pendingCallback == null) {
            return;
        }
        UnionPayUtils.pendingCallback.internalDone(result, e);
        UnionPayUtils.pendingCallback = null;
    }

}
