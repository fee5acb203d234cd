// Stand-in for the Tencent WeChat SDK interface com.tencent.mm.sdk.openapi.IWXAPI: called members only.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The app's link to the WeChat app. A request goes out with sendReq; the answer comes back when the
 * app's WeChat entry Activity passes its Intent to handleIntent.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
