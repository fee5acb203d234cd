// Stand-in for the Tencent WeChat SDK class com.tencent.mm.sdk.modelmsg.SendAuth: called members only.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * WeChat sign-in: the app sends a Req with a scope and a state, and gets back a Resp carrying the
 * same state and an authorization code.
 */
public final class SendAuth {

    /**
     * Type of a sign-in answer (any value other than the payment type 5).
     */
    static final int TYPE = 1;

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        public Req() {
        }
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;

        public Resp() {
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
