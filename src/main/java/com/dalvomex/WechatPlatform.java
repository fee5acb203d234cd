/*
 * Holds one WeChat user's OAuth state and fetches that user's profile. The state is the app id and
 * secret, the access and refresh tokens, the expiry, and the openid kept as the platform id.
 * WechatProvider fills these fields from an access-token reply or from restored auth data.
 * requestMe then calls the userinfo endpoint with the access token and openid and hands the JSON,
 * or an error, to the callback.
 */
package com.dalvomex;

import android.content.Context;
import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.external.social.common.Platform;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WechatPlatform extends Platform {

    private String accessToken;
    private String appId;
    private String appSecret;
    private String refreshToken;
    /**
     * Value of expires_in as received; deauthorize sets it back to 0.
     */
    private long expires;

    WechatPlatform(Context context) {
        super(context);

    }

    /**
     * Only the app credentials are reported here; the tokens are read through their own getters.
     */
    @Override
    public Map<String, String> getAuthInfo() {
        Map<String, String> authInfo = new HashMap<String, String>();
        authInfo.put("appId", getAppId());
        authInfo.put("appSecret", getAppSecret());
        return authInfo;
    }

    @Override
    public Map<String, Object> getOtherInfo() {
        return otherInfo;
    }

    @Override
    public boolean isAuthorized() {
        // A null or empty token counts as not authorized; the expiry value is not consulted.
        return !TextUtils.isEmpty(getAccessToken());
    }

    @Override
    public void requestMe(final Platform.SignRequestCallback callback) {
        // When not authorized, the callback gets a 401 MLException and no request is sent.
        if (!isAuthorized()) {
            callback.done(null, new MLException(401, "Unauthorized"));
            return;
        }

        // The token and openid are inserted into the query string as they are.
        String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                getAccessToken(), getPlatformId());
        MLRequest request = new MLRequest.Builder().url(url).create();
        try {
            MLClient client = MLClient.newClient();
            // The request runs synchronously on the thread that called requestMe.
            MLResponse response = client.execute(request);
            final JSONObject responseJson = response.parseResponse(JSONObject.class);
            // The API reports failure as an errcode field in a normal reply. That error is
            // delivered on DalvoMex.workerThread, while the success result and thrown exceptions
            // reach the callback on the calling thread.
            if (responseJson.has("errcode")) {
                DalvoMex.workerThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.done(null, new MLException(responseJson.optInt("errcode"), responseJson
                                .optString("errmsg")));
                    }
                });
            } else {
                callback.done(responseJson, null);
            }
        } catch (final Exception e) {
            callback.done(null, e);
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
