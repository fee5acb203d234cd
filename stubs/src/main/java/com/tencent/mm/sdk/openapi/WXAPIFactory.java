// Stand-in for the Tencent WeChat SDK class com.tencent.mm.sdk.openapi.WXAPIFactory: called members only.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Makes the IWXAPI of an app. The stand-in plays the WeChat app itself: it is always installed, a
 * sign-in request is granted with an authorization code built from the app id and the request's
 * state, and a payment request is answered as cancelled by the user. The answer to the last request
 * sent is handed over on the next handleIntent, as the real app's answer arrives through the entry
 * Activity's Intent.
 */
public final class WXAPIFactory {

    /**
     * API level the stand-in app reports: the lowest level the payment code accepts.
     */
    private static final int SUPPORT_API = 570425345;

    /**
     * Type of a payment answer, as the payment code reads it.
     */
    private static final int TYPE_PAY = 5;

    private WXAPIFactory() {
    }

    /**
     * The context and checkSignature are ignored here; the real factory keeps the context and,
     * when checkSignature is true, checks the WeChat app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(appId);
    }

    private static final class StandInApi implements IWXAPI {
        private String appId;
        private BaseReq pendingReq;

        StandInApi(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            if (!TextUtils.isEmpty(appId)) {
                this.appId = appId;
            }
            return !TextUtils.isEmpty(this.appId);
        }

        @Override
        public boolean isWXAppInstalled() {
            // Always true here, unlike the real SDK, which asks the package manager whether WeChat
            // is installed.
            return true;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return true;
        }

        @Override
        public int getWXAppSupportAPI() {
            // A fixed level here; the real SDK reads it from the installed WeChat app.
            return SUPPORT_API;
        }

        @Override
        public synchronized boolean sendReq(BaseReq req) {
            // Any non-null request is accepted, with no argument check; the real SDK returns false
            // when the request fails its own checkArgs.
            if (req == null) {
                return false;
            }
            pendingReq = req;
            return true;
        }

        /**
         * Answers the last request sent, once; false when nothing was waiting for an answer.
         */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            // The intent is never read; the real SDK builds the answer from the intent's extras.
            BaseReq req;
            synchronized (this) {
                req = pendingReq;
                pendingReq = null;
            }
            if (req == null || handler == null) {
                return false;
            }
            BaseResp resp;
            if (req instanceof SendAuth.Req) {
                SendAuth.Req authReq = (SendAuth.Req) req;
                SendAuth.Resp authResp = new SendAuth.Resp();
                authResp.errCode = BaseResp.ErrCode.ERR_OK;
                authResp.state = authReq.state;
                authResp.code = "wxcode-" + appId + "-" + authReq.state;
                resp = authResp;
            } else if (req instanceof PayReq) {
                PayResp payResp = new PayResp();
                payResp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                resp = payResp;
            } else {
                return false;
            }
            handler.onResp(resp);
            return true;
        }
    }

    /**
     * The answer to a PayReq.
     */
    private static final class PayResp extends BaseResp {
        @Override
        public int getType() {
            return TYPE_PAY;
        }
    }
}
