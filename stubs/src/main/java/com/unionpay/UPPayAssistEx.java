// Stand-in for the UnionPay SDK class com.unionpay.UPPayAssistEx: called members only.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

/**
 * Starts the UnionPay payment screen for an order number. The answer comes back to the calling
 * Activity's onActivityResult, with the extra "pay_result" (see PayActivity).
 */
public class UPPayAssistEx {

    /**
     * Request code of the payment screen.
     */
    static final int REQUEST_CODE = 10;

    /**
     * Starts PayActivity with the order number and mode; returns 0 once it is started.
     */
    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra(PayActivity.EXTRA_ORDER_INFO, orderInfo);
        intent.putExtra(PayActivity.EXTRA_MODE, mode);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        // Always 0 here; the real call can report that the UnionPay payment plugin is missing.
        return 0;
    }
}
