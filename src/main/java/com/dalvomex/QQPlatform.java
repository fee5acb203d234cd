/*
 * Holds one QQ account's openid, access token, expiry and app id, and uses them to fetch the
 * user's QQ profile. requestMe builds a Tencent client from these fields and reports the outcome
 * of UserInfo.getUserInfo through the callback. Either the profile JSON or an exception is passed,
 * never both.
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.exception.MLCancelException;
import com.dalvomex.exception.MLOAuthException;
import com.dalvomex.external.social.common.Platform;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * QQ信息类
 */
public class QQPlatform extends Platform {

    /**
     * Set from the "expires_in" value in login or restored auth data; deauthorize resets it to 0.
     */
    private long expires;
    private String appId;

    QQPlatform(Context context) {
        super(context);
    }

    @Override
    public Map<String, Object> getOtherInfo() {
        return otherInfo;
    }

    @Override
    public void requestMe(final SignRequestCallback callback) {
        // Each call creates a client from the stored app id and context, then gives it the openid
        // and token. The expiry is passed as its decimal string, so 3600 becomes "3600".
        Tencent mTencent = Tencent.createInstance(appId, context);
        mTencent.setOpenId(getPlatformId());
        mTencent.setAccessToken(getAccessToken(), "" + getExpires());
        UserInfo info = new UserInfo(context, mTencent.getQQToken());
        info.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // A successful response is cast straight to JSONObject.
                JSONObject json = (JSONObject) response;
                callback.done(json, null);
            }

            @Override
            public void onError(UiError e) {
                // SDK errors keep their code and message inside an MLOAuthException; a cancel
                // becomes MLCancelException.
                callback.done(null, new MLOAuthException(e.errorCode, e.errorMessage));
            }

            @Override
            public void onCancel() {
                callback.done(null, new MLCancelException());
            }
        });

    }

    /**
     * The map has a single "appId" entry, whose value is null until setAppId has been called.
     */
    @Override
    public Map<String, String> getAuthInfo() {
        Map<String, String> schemes = new HashMap<String, String>();
        schemes.put("appId", getAppId());
        return schemes;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
