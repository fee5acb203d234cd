// Stand-in for the Tencent WeChat SDK interface com.tencent.mm.sdk.openapi.IWXAPIEventHandler: called members only.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Receives what the WeChat app sends back, through IWXAPI.handleIntent.
 */
public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
