// Stand-in for the Alipay SDK class com.alipay.sdk.app.PayTask: called members only.
package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Pays an order through the Alipay app. The stand-in plays a user who leaves the Alipay screen
 * without paying: pay answers at once with status 6001 (cancelled). Only a test's own call to
 * setResultStatusForTest makes it answer another status (9000 paid, 8000 in process).
 */
public class PayTask {

    /**
     * The status the user "chooses": 6001, cancelled.
     */
    private static final String CANCELED = "6001";

    private static volatile String sResultStatus = CANCELED;

    private final Activity activity;

    public PayTask(Activity activity) {
        // The activity is kept but never used, whereas the real PayTask uses it to open the
        // payment screen.
        this.activity = activity;
    }

    /**
     * Answers in Alipay's "resultStatus={..};memo={..};result={..}" form. The real call blocks
     * until the user is done; this one returns at once.
     */
    public String pay(String orderInfo) {
        String status = sResultStatus;
        String memo = CANCELED.equals(status) ? "cancelled by user" : "";
        String result = orderInfo == null ? "" : orderInfo.replace(";", "").replace("}", "");
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }

    /**
     * Test hook: the status later pay calls answer with; null puts back the cancelled answer.
     */
    public static void setResultStatusForTest(String resultStatus) {
        sResultStatus = resultStatus == null ? CANCELED : resultStatus;
    }
}
