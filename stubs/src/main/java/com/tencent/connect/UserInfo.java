// Stand-in for the Tencent QQ SDK class com.tencent.connect.UserInfo: called members only.
package com.tencent.connect;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the QQ profile of the signed-in user. The stand-in answers from the token itself: a
 * profile whose nickname is built from the openid, or an error when no one is signed in.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (token == null || TextUtils.isEmpty(token.getAccessToken()) || TextUtils.isEmpty(token.getOpenId())) {
            listener.onError(new UiError(-1, "not signed in"));
            return;
        }
        JSONObject profile = new JSONObject();
        try {
            profile.put("ret", 0);
            profile.put("msg", "");
            profile.put("nickname", "QQ " + token.getOpenId());
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage()));
            return;
        }
        // The listener runs before getUserInfo returns, while the QQ SDK fetches the profile over
        // the network and answers later.
        listener.onComplete(profile);
    }
}
