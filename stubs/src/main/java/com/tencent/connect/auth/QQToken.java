// Stand-in for the Tencent QQ SDK class com.tencent.connect.auth.QQToken: called members only.
package com.tencent.connect.auth;

/**
 * The app id, openid and access token of a QQ sign-in, as Tencent.getQQToken hands them to
 * UserInfo. The callers never read its members; UserInfo does.
 */
public class QQToken {
    private final String appId;
    private String openId;
    private String accessToken;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The expiry is not kept: nothing reads it back.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
    }
}
