/*
 * Runs an Alipay app payment. pay2 rejects a non-positive fee, then queues a BillRequestTask on
 * DalvoMex.cloudDataService that asks the server for an ALIPAY_APP bill. When the server answers
 * with code 0, the anonymous handler passes the order string under "ali_app" to the SDK's PayTask
 * and parses the text it returns with AlipayResult. The parsed resultStatus decides which outcome
 * goes to the callback, through dispatchPayResult on the worker thread.
 */
package com.dalvomex;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.dalvomex.exception.MLCancelException;
import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AlipayUtils {

    /**
     * Returns at once, and the outcome reaches cb later. The exception is a fee of 0 or below,
     * which is reported on the calling thread before any request is made.
     */
    public static void pay2(final Activity activity, String subject, int totalFee, String billNum, Integer billTimeout,
                            Map<String, String> extras, final PayCallback cb) {

        if (totalFee <= 0) {
            cb.internalDone(null, new MLException(new IllegalArgumentException("total fee must > 0")));
            return;
        }

        DalvoMex.cloudDataService.execute(new BillRequestTask(MLIapTransaction.PaySource.ALIPAY_APP, activity, billNum, billTimeout, extras, cb, subject, totalFee, new ResponseHandler() {
            @Override
            public void onSuccess(BillRequestTask task, String paymentID, JSONObject response) throws JSONException, MLException {
                String ali_app = response.getString("ali_app");
                PayTask payTask = new PayTask(activity);
                String pay2 = payTask.pay(ali_app);
                AlipayResult alipayResult = new AlipayResult(pay2);
                alipayResult.getResult();
                String resultStatus = alipayResult.getResultStatus();
                // Only status 9000 passes the server's paymentID on as the result. 6001 becomes a
                // cancel, 8000 an MLPayException with code 8000, and any other status, or none at
                // all, code -1.
                if (TextUtils.equals(resultStatus, AlipayResult.SUCCESS_RESULT)) {
                    dispatchPayResult(cb, paymentID ,null);
                } else if (TextUtils.equals(resultStatus, AlipayResult.CANCELED_RESULT)) {
                    dispatchPayResult(cb, null,new MLCancelException());
                } else if (TextUtils.equals(resultStatus, AlipayResult.INCOMPLETE_RESULT)) {
                    dispatchPayResult(cb, null,new MLPayException(8000, "Order is still in process."));
                } else {
                    //其他未知错误
                    dispatchPayResult(cb, null,new MLPayException(-1, "Unknown error."));
                }
            }
        }));
    }

    /**
     * Holds the fields parsed from the SDK's result text, which is a list of key={value} parts
     * separated by semicolons.
     */
    private static class AlipayResult {
        public static final String SUCCESS_RESULT = "9000";
        public static final String INCOMPLETE_RESULT = "8000";
        public static final String CANCELED_RESULT = "6001";

        private String resultStatus;
        private String result;
        private String memo;

        public AlipayResult(String rawResult) {

            // For empty or null input all fields stay null, so getResultStatus returns null and
            // pay2 takes the unknown-error branch.
            if (TextUtils.isEmpty(rawResult))
                return;

            String[] resultParams = rawResult.split(";");
            for (String resultParam : resultParams) {
                if (resultParam.startsWith("resultStatus")) {
                    resultStatus = extractValue(resultParam, "resultStatus");
                }
                if (resultParam.startsWith("result")) {
                    result = extractValue(resultParam, "result");
                }
                if (resultParam.startsWith("memo")) {
                    memo = extractValue(resultParam, "memo");
                }
            }
        }

        @Override
        public String toString() {
            return "resultStatus={" + resultStatus + "};memo={"
                    + memo + "};result={" + result + "}";
        }

        /**
         * Takes the text between the first "key={" and the last "}" of one part. For
         * "resultStatus={9000}" the start is 0 + 14 and the end is 18, which gives "9000".
         */
        private String extractValue(String content, String key) {
            String prefix = key + "={";
            return content.substring(content.indexOf(prefix) + prefix.length(),
                    content.lastIndexOf("}"));
        }

        public String getResultStatus() {
            return resultStatus;
        }

        public String getResult() {
            return result;
        }
    }
}
