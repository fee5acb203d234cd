// Stand-in for the Tencent QQ SDK class com.tencent.tauth.Tencent: called members only.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's link to QQ. The stand-in plays the QQ app: login grants at once, handing the listener
 * an openid and an access token built from the app id and the scope, valid for EXPIRES_IN seconds.
 * As the answer is given in login itself, no result comes back later through an Activity.
 */
public class Tencent {

    private static final String EXPIRES_IN = "7776000";

    private final QQToken token;

    private Tencent(String appId) {
        this.token = new QQToken(appId);
    }

    /**
     * The context is ignored here, while the real SDK keeps it to reach the QQ app.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Returns 0 once the listener has been answered.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        String openId = "qqopenid-" + Integer.toHexString(String.valueOf(token.getAppId()).hashCode());
        String accessToken = "qqtoken-" + token.getAppId() + "-" + scope;
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", openId);
            response.put("access_token", accessToken);
            response.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage()));
            return -1;
        }
        setOpenId(openId);
        setAccessToken(accessToken, EXPIRES_IN);
        listener.onComplete(response);
        return 0;
    }

    /**
     * login has already answered its listener, so a forwarded Activity result carries nothing more
     * to hand over; returns false.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }
}
