/*
 * Public entry point for payments and order queries. doPayInBackground checks its arguments, then
 * picks a channel helper by param.getChannel(); the helper queues a bill request and later reports
 * through the PayCallback. The matching SDK classes are first looked up by reflection, so an app
 * built without a channel's SDK gets IllegalStateException at once. The WeChat methods forward to
 * WechatPayUtils, and the sandbox flag is read by MLUnionPaymentActivity.
 */
package com.dalvomex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.Validator;

public class MLPayManager {

    private static MLLocalCache requestCache;

    private static boolean sandbox = false;

    static {
        requestCache = new MLLocalCache(DalvoMex.getSubCacheDir("PayRequestCache"), 5 * 1024 * 1024, 500);
    }

    public static void doPayInBackground(final Activity activity, final MLPayParam param, final PayCallback callback) {
        Validator.assertIsPositiveNumber(param.getTotalFee(), "totalFee");
        Validator.assertNotNull(param.getBillNum(), "billNum");
        Validator.assertNotNull(activity, "activity");
        Validator.assertNotNull(callback, "PayCallback");

        // This failure is posted to DalvoMex.workerThread rather than called directly, so the
        // callback runs on the same thread as results sent through dispatchPayResult.
        if (param.getTotalFee() <= 0) {
            DalvoMex.workerThread.post(new Runnable() {
                @Override public void run() {
                    callback.internalDone(null, new MLException(new IllegalArgumentException("total fee must > 0")));
                }
            });
            return;
        } else {
            switch (param.getChannel()) {
                case ALIPAY_APP:
                    if (isAlipayAvailable()) {
                        AlipayUtils.pay2(activity, param.getSubject(), param.getTotalFee(), param.getBillNum(), param.getBillTimeout(), param.getExtras(), callback);
                    } else {
                        throw new IllegalStateException("alipaySdk.jar is required.");
                    }
                    break;
                case WECHAT_APP:
                    if(isWechatAvailable()) {
                        WechatPayUtils.pay(activity, param.getSubject(), param.getTotalFee(), param.getBillNum(), param.getBillTimeout(), param.getExtras(), callback);
                    } else {
                        throw new IllegalStateException("libammsdk.jar is required.");
                    }
                    break;
                case UNION_APP:
                    // pendingCallback is set before the availability check. UnionPayUtils.pay sets
                    // it again once the server answers, and MLUnionPaymentActivity calls it and
                    // then clears it.
                    UnionPayUtils.pendingCallback = callback;
                    if(isUnionPayAvailable()) {
                        UnionPayUtils.pay(activity, param.getSubject(), param.getTotalFee(), param.getBillNum(), param.getBillTimeout(), param.getExtras(), callback);
                    } else {
                        throw new IllegalStateException("UPPayAssistEx.jar and UPPayPluginEx.jar is required.");
                    }
                    break;
                // AUTOMATIC tries only Alipay. When the Alipay SDK is absent, nothing is queued
                // and the callback is not called.
                case AUTOMATIC:
                    if(isAlipayAvailable()) {
                        AlipayUtils.pay2(activity, param.getSubject(), param.getTotalFee(), param.getBillNum(), param.getBillTimeout(), param.getExtras(), callback);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks for the SDK by class name. Class.forName loads and initializes the class, and only
     * ClassNotFoundException counts as absent.
     */
    private static boolean isAlipayAvailable() {
        try{
            Class.forName("com.alipay.sdk.app.PayTask");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    private static boolean isWechatAvailable() {
        try{
            Class.forName("com.tencent.mm.sdk.openapi.IWXAPI");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Both classes must load; the first one missing returns false.
     */
    private static boolean isUnionPayAvailable() {
        try{
            Class.forName("com.unionpay.UPPayAssistEx");
            Class.forName("com.unionpay.uppay.PayActivity");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    public static void initializeWechatPay(Context context, String appId) {
        WechatPayUtils.initialize(context, appId);
    }

    public static void onCreate(Intent intent) {
        WechatPayUtils.onCreate(intent);
    }

    public static void onNewIntent(Intent intent) {
        WechatPayUtils.onNewIntent(intent);
    }


    /**
     * null for status and 0 for startTime, endTime, skip and limit are passed to QueryOrderTask,
     * whose body builder adds them only through putIfNotNull and putIfLargerThanZero.
     */
    public static void queryOrderInBackground(MLPayParam.Channel channel, String billNum, QueryOrderCallback callback) {
        Validator.assertNotNull(billNum, "billNum");
        DalvoMex.cloudDataService.execute(new QueryOrderTask(channel.get(), billNum, null, 0, 0, 0, 0, callback));
    }

    public static void queryOrderInBackground(String billNum, QueryOrderCallback callback) {
        Validator.assertNotNull(billNum, "billNum");
        // Without a channel, QueryOrderTask receives a null channel, which goes through
        // putIfNotNull like the other filters.
        DalvoMex.cloudDataService.execute(new QueryOrderTask(null, billNum, null, 0, 0, 0, 0, callback));
    }

    /**
     * Read by MLUnionPaymentActivity each time it starts the UnionPay plugin, so the flag must be
     * set before a UnionPay payment starts.
     */
    public static void setSandbox(boolean s) {
        sandbox = s;
    }

    public static boolean isSandbox() {
        return sandbox;
    }
}
