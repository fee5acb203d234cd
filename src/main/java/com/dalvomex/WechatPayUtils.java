/*
 * Runs a WeChat app payment through the WeChat SDK in three ordered steps. initialize creates and
 * registers the shared IWXAPI; pay requests a bill and sends a PayReq built from the server's
 * fields; onCreate and onNewIntent pass WeChat's result intent to eventHandler. State lives in
 * static fields, so one payment is tracked at a time. eventHandler turns the payment response code
 * into a call on the stored callback.
 */
package com.dalvomex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalvomex.exception.MLException;
import com.dalvomex.utils.Validator;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatPayUtils {

    /**
     * Null until initialize runs. While it is null, pay reports an error and both support checks
     * return false. onCreate and onNewIntent need it to be set.
     */
    static IWXAPI api = null;
    static PayCallback callback;
    /**
     * Holds the payment id of the latest bill and is overwritten by each one.
     */
    static String orderId;

    public static void initialize(Context context, String appId) {
        Validator.assertNotNull(context, "Context");
        Validator.assertNotNull(appId, "App id");
        // Calling initialize again replaces the shared api for every later call.
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
    }

    public static boolean isWXAppInstalledAndSupported() {
        boolean sIsWXAppInstalledAndSupported = false;
        if(api != null) {
            // Both checks must pass. Before initialize, the result is false without touching the
            // SDK.
            sIsWXAppInstalledAndSupported = api.isWXAppInstalled()
                    && api.isWXAppSupportAPI();
        }
        return sIsWXAppInstalledAndSupported;
    }

    public static boolean isWXPaySupported() {
        boolean sIsWXPaySupported = false;
        if(api != null) {
            // lowest WeChat API level that supports payment
            sIsWXPaySupported = api.getWXAppSupportAPI() >= 570425345;
        }
        return sIsWXPaySupported;
    }

    public static void pay(final Activity activity, String subject, int totalFee, String billNum, Integer billTimeout,
                           Map<String, String> extras, final PayCallback cb) {

        if (totalFee <= 0) {
            cb.internalDone(null, new MLException(new IllegalArgumentException("total fee must > 0")));
            return;
        } else {
            // Stored before the request is queued, so eventHandler can find it when WeChat
            // answers. A second pay before that answer replaces it.
            WechatPayUtils.callback = cb;
            DalvoMex.cloudDataService.execute(
                    new BillRequestTask(
                            MLIapTransaction.PaySource.WECHAT_APP,
                            activity,
                            billNum,
                            billTimeout,
                            extras,
                            cb,
                            subject,
                            totalFee,
                            new ResponseHandler() {
                                @Override public void onSuccess(BillRequestTask task, String paymentID, JSONObject response) throws JSONException, MLException {
                                    orderId = paymentID;
                                    PayReq req = new PayReq();
                                    // Every field is required. A missing key throws JSONException,
                                    // which BillRequestTask reports as an MLException, and no
                                    // request is sent.
                                    req.appId = response.getString("appid");
                                    req.partnerId = response.getString("partnerid");
                                    req.prepayId = response.getString("prepayid");
                                    req.packageValue = response.getString("package");
                                    req.nonceStr = response.getString("noncestr");
                                    req.timeStamp = response.getString("timestamp");
                                    req.sign = response.getString("sign");
                                    if(api != null) {
                                        // sendReq only hands the request to WeChat. The outcome
                                        // comes back later through onCreate or onNewIntent and
                                        // eventHandler, not through this handler.
                                        api.sendReq(req);
                                    } else {
                                        // Reported on the worker thread through dispatchPayResult,
                                        // like bill errors.
                                        dispatchPayResult(cb, null, new MLPayException(-1,"WechatPayUtils is not initialized."));
                                    }
                                }
                            }
                    )
            );
        }
    }

    /**
     * Needs the intent of the activity WeChat returns to, and must run only after initialize,
     * because api is used directly.
     */
    public static void onCreate(Intent intent) {
        api.handleIntent(intent, eventHandler);
    }

    public static void onNewIntent(Intent intent) {
        api.handleIntent(intent, eventHandler);
    }

    /**
     * The SDK calls this from handleIntent, so these callbacks run on the thread that calls
     * onCreate or onNewIntent, not on DalvoMex.workerThread.
     */
    static IWXAPIEventHandler eventHandler = new IWXAPIEventHandler() {
        @Override
        public void onReq(BaseReq baseReq) {

        }

        @Override
        public void onResp(BaseResp baseResp) {
            // 5: payment response
            if(baseResp.getType() == 5){
                // Responses of other types are ignored and leave the stored callback untouched.
                int code = baseResp.errCode;
                MLLog.i("IWXAPIEventHandler code is " + code);
                // ERR_OK gives result "0" with no exception. User cancel gives "-2" with an
                // MLException of code -2, and any other code gives "-1" with code -1, so the
                // result string is never null here.
                switch (code) {
                    case BaseResp.ErrCode.ERR_OK:
                        callback.internalDone("0", null);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        callback.internalDone("-2", new MLException(-2, "用户取消"));
                        break;
                    default:
                        callback.internalDone("-1", new MLException(-1, "支付失败"));
                        break;
                }
            }
        }
    };


}
