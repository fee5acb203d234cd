// Stand-in for the UnionPay SDK class com.unionpay.uppay.PayActivity: called members only.
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The UnionPay payment screen. The stand-in plays a user who leaves it without paying: it ends at
 * once with "pay_result" = "cancel". Only a test's own call to setPayResultForTest makes it answer
 * another result ("success", "fail"). Declare it in the app manifest, like the real one.
 */
public class PayActivity extends Activity {

    public static final String EXTRA_ORDER_INFO = "tn";
    public static final String EXTRA_MODE = "mode";

    private static final String CANCEL = "cancel";

    private static volatile String sPayResult = CANCEL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String payResult = sPayResult;
        Intent data = new Intent();
        data.putExtra("pay_result", payResult);
        setResult("success".equals(payResult) ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }

    /**
     * Test hook: the result later payment screens answer with; null puts back "cancel".
     */
    public static void setPayResultForTest(String payResult) {
        sPayResult = payResult == null ? CANCEL : payResult;
    }
}
