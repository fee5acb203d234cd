// Stand-in for the Weibo SDK class com.sina.weibo.sdk.auth.sso.SsoHandler: called members only.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Single sign-on through the Weibo app. The stand-in plays the Weibo app: authorize grants at once,
 * handing the listener a token and a uid built from the app key, the redirect URL and the scope,
 * valid for EXPIRES_IN seconds. As the answer is given in authorize itself, no result comes back
 * later through the Activity.
 */
public class SsoHandler {
    private static final String EXPIRES_IN = "157679999";

    private final AuthInfo authInfo;

    /**
     * The activity is ignored here, while the SDK uses it to start the Weibo app's authorization
     * screen.
     */
    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        String appKey = String.valueOf(authInfo.getAppKey());
        Bundle values = new Bundle();
        values.putString("uid", String.valueOf(Math.abs((long) appKey.hashCode())));
        values.putString("access_token", "weibotoken-" + appKey + "-"
                + Integer.toHexString((authInfo.getRedirectUrl() + authInfo.getScope()).hashCode()));
        values.putString("refresh_token", "weiborefresh-" + appKey);
        values.putString("expires_in", EXPIRES_IN);
        // The listener runs before authorize returns, while the SDK answers later through
        // authorizeCallBack.
        listener.onComplete(values);
    }

    /**
     * authorize has already answered its listener, so a forwarded Activity result carries nothing
     * more to hand over.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
