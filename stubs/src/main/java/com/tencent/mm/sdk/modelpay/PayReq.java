// Stand-in for the Tencent WeChat SDK class com.tencent.mm.sdk.modelpay.PayReq: called members only.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * A payment request for the WeChat app, filled from the server's prepay answer.
 */
public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    public PayReq() {
    }
}
