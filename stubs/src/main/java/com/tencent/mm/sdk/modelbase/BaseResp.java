// Stand-in for the Tencent WeChat SDK class com.tencent.mm.sdk.modelbase.BaseResp: called members only.
package com.tencent.mm.sdk.modelbase;

/**
 * The WeChat app's answer to a BaseReq, handed to IWXAPIEventHandler.onResp by IWXAPI.handleIntent.
 */
public abstract class BaseResp {

    /**
     * Result codes; the callers use them as case labels. 0 is success and -2 a user cancel (the
     * payment code maps them to "0" and "-2").
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;

    /**
     * Which kind of request this answers; 5 is a payment answer.
     */
    public abstract int getType();
}
