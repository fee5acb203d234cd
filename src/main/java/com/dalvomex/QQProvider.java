/*
 * Connects the QQ SDK to the generic authentication provider. setContext, which the constructor
 * also calls, creates the QQPlatform and a Tencent client. authorize() starts an SDK login and
 * keeps a listener. When the host forwards the login result to onActivityResult, that listener
 * copies the access token, openid and expiry into the platform. restoreAuthentication fills the
 * same platform from saved JSON. getAuthData writes it back under the same three keys, so both
 * directions share one format.
 */
package com.dalvomex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLUndefinedException;
import com.dalvomex.external.social.common.AuthenticationProvider;
import com.dalvomex.external.social.common.Platform;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ使用的类
 */
public class QQProvider extends AuthenticationProvider {

    /**
     * The three keys are used for the SDK login response, for restored data and for getAuthData
     * output.
     */
    public static final String REST_ACCESS_TOKEN = "access_token";
    public static final String REST_EXPIRES = "expires_in";
    public static final String REST_ID = "openid";
    private QQPlatform platform;
    private String appId;
    private Context context;
    private IUiListener listener;
    private Tencent tencent;
    private String scope;

    QQProvider(String appId) {
        this(null, appId);
    }

    QQProvider(Context context, String appId) {
        this.appId = appId;
        setContext(context);
    }


    @Override
    public Platform getPlatform() {
        return platform;
    }

    @Override
    public void authorize(final AuthenticationCallback callback) {
        // Stored in a field, not only passed to login, so onActivityResult can later deliver the
        // result to it.
        listener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                JSONObject json = (JSONObject) o;
                String accessToken;
                String openId;
                String expires;
                try {
                    // getString throws JSONException when a key is missing, and an empty value
                    // raises MLUndefinedException. Either case ends in callback.onError, and the
                    // platform is not changed.
                    accessToken = json.getString(REST_ACCESS_TOKEN);
                    openId = json.getString(REST_ID);
                    expires = json.getString(REST_EXPIRES);
                    if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openId) || TextUtils.isEmpty(expires)) {
                        throw new MLUndefinedException();
                    }
                    platform.setAccessToken(accessToken);
                    platform.setPlatformId(openId);
                    platform.setExpires(Long.valueOf(expires));
                    callback.onSuccess();
                } catch (JSONException e) {
                    callback.onError(e);
                } catch (MLUndefinedException e) {
                    callback.onError(e);
                }
            }

            @Override
            public void onError(UiError e) {
                callback.onError(new MLException(e.errorCode, e.errorMessage));
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        };
        // "all" is the scope string passed to the SDK.
        tencent.login((Activity) context, "all", listener);
    }


    @Override
    public void requestAccessToken(Map<String, String> stringStringMap, AuthenticationCallback authenticationCallback) {
        //do nothing
    }

    /**
     * Creates the platform lazily, because restoring can happen before any context is set.
     */
    @Override
    public boolean restoreAuthentication(JSONObject data) {
        if (platform == null) {
            platform = new QQPlatform(DalvoMex.getApplicationContext());
        }
        if (data != null && data.length() != 0) {
            try {
                // Known keys go to the typed setters and any other key is kept as string info. For
                // example, {"openid":"o","nickname":"n"} sets the platform id and adds
                // nickname="n". A JSONException returns false, but keys handled before the failure
                // stay applied.
                Iterator iter = data.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    if (REST_ACCESS_TOKEN.equals(key)) {
                        platform.setAccessToken(data.getString(REST_ACCESS_TOKEN));
                    } else if (REST_EXPIRES.equals(key)) {
                        platform.setExpires(data.getLong(REST_EXPIRES));
                    } else if (REST_ID.equals(key)) {
                        platform.setPlatformId(data.getString(REST_ID));
                    } else {
                        platform.addInfo(key, data.getString(key));
                    }
                }
                return true;
            } catch (JSONException e) {
                return false;
            }
        } else {
            deauthorize();
            return true;
        }
    }

    @Override
    public void deauthorize() {
        // The platform id is kept. After this, getAuthData has no access_token entry, because
        // JSONObject.put with a null value removes the key. Its expires_in is 0.
        platform.setAccessToken(null);
        platform.setExpires(0L);
    }

    @Override
    public String getAuthType() {
        // MLQQUtils uses this value as the service name for login, linking and isLinked.
        return "qq";
    }

    @Override
    public String getAuthorizeUrl() {
        return null;
    }

    @Override
    public String getRedirectUrl() {
        return null;
    }

    @Override
    public String getAccessToken() {
        return platform.getAccessToken();
    }

    @Override
    public String getAccessTokenUrl(Map<String, String> map) {
        return null;
    }

    @Override
    public JSONObject getAuthData() {
        JSONObject authData = new JSONObject();
        // With no platform yet, the result is an empty JSON object rather than null.
        if (platform == null) {
            return authData;
        }
        try {
            authData.put(REST_ACCESS_TOKEN, platform.getAccessToken());
            authData.put(REST_ID, platform.getPlatformId());
            authData.put(REST_EXPIRES, platform.getExpires());
            return authData;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setContext(Context context) {
        // A null context is replaced by the application context only when the platform is first
        // created. The new platform is always built on the application context. After that, later
        // calls pass the given context to the existing platform.
        if (platform == null) {
            if (context == null) {
                context = DalvoMex.getApplicationContext();
            }
            platform = new QQPlatform(DalvoMex.getApplicationContext());
        } else {
            platform.setContext(context);
        }
        this.context = context;

        // An empty app id is not copied onto the platform, so an earlier value stays.
        if (!TextUtils.isEmpty(appId)) {
            platform.setAppId(appId);
        }
        // The Tencent client is rebuilt on every call with the current context. authorize() casts
        // that context to Activity.
        tencent = Tencent.createInstance(appId, context);
    }

    /**
     * Returns false until authorize() has set a listener. After that, every result with this
     * request code goes to the same listener.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11101 is the QQ SDK login request code
        if (listener != null && requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, listener);
            return true;
        }
        return false;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
