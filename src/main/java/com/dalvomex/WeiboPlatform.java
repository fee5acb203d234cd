/*
 * Holds the Weibo app key and secret plus the signed-in user's refresh token and expiry, on top of
 * the token, id and extra info kept by Platform. WeiboProvider fills these fields during sign-in
 * and restore, and requestMe uses the stored token and id to fetch the user's profile.
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.exception.MLException;
import com.dalvomex.external.social.common.Platform;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Weibo Platform Info holder
 */
public class WeiboPlatform extends Platform {


    /**
     * Stored as given from expires_in, and 0 when unset or after deauthorize.
     */
    private long expires;
    private String refreshToken;
    private String appKey;
    private String appSecret;


    WeiboPlatform(Context context) {
        super(context);
    }

    /**
     * Returns the base class's map otherInfo itself, so callers' changes affect the platform.
     */
    @Override
    public Map<String, Object> getOtherInfo() {
        return this.otherInfo;
    }

    @Override
    public Map<String, String> getAuthInfo() {
        // A new map on each call, so changes to it do not reach the platform.
        Map map = new HashMap();
        map.put("appKey", this.getAppKey());
        map.put("appSecret", this.getAppSecret());
        return map;
    }

    public String getAppSecret() {
        return this.appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    @Override
    public void requestMe(SignRequestCallback callback) {
        // Without authorization the callback gets a 401 MLException and no request is made.
        if (isAuthorized()) {
            String url = String.format(
                    "https://api.weibo.com/2/users/show.json?access_token=%s&uid=%s",
                    getAccessToken(), getPlatformId());
            MLRequest request = new MLRequest.Builder().url(url).create();
            try {
                // execute returns the response directly, so the request and every callback.done
                // run on the calling thread.
                MLResponse response = MLClient.newClient().execute(request);
                JSONObject meObj = response.parseResponse(JSONObject.class);
                // A reply with an error field counts as failure even when the request itself
                // succeeded; error_code becomes 0 if absent.
                if (meObj.has("error")) {
                    callback.done(null,
                            new MLException(meObj.optInt("error_code"), meObj.optString("error")));
                    return;
                }
                callback.done(meObj, null);
            } catch (Exception ex) {
                callback.done(null, ex);
            }
        } else {
            callback.done(null, new MLException(401, "Unauthorized"));
        }

    }
}
