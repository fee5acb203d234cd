// Stand-in for the Weibo SDK class com.sina.weibo.sdk.auth.Oauth2AccessToken: called members only.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * A Weibo token read from an authorization answer: "access_token", "refresh_token", "uid" and
 * "expires_in" (seconds, as a string). The expiry time is kept as an absolute time in milliseconds.
 */
public class Oauth2AccessToken {
    private String token;
    private String refreshToken;
    private String uid;
    private long expiresTime;

    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        // A null bundle gives an empty token here, while the Weibo SDK returns null.
        if (bundle == null) {
            return accessToken;
        }
        accessToken.token = bundle.getString("access_token");
        accessToken.refreshToken = bundle.getString("refresh_token");
        accessToken.uid = bundle.getString("uid");
        String expiresIn = bundle.getString("expires_in");
        if (!TextUtils.isEmpty(expiresIn)) {
            try {
                accessToken.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
            } catch (NumberFormatException e) {
                accessToken.expiresTime = 0;
            }
        }
        return accessToken;
    }

    /**
     * Valid while a token is held and its expiry time has not passed.
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUid() {
        return uid;
    }

    public long getExpiresTime() {
        return expiresTime;
    }
}
