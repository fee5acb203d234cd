package com.dalvomex;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dalvomex.exception.MLOAuthException;
import com.dalvomex.external.social.common.AuthenticationProvider;
import com.dalvomex.external.social.common.OAuthDialog;
import com.dalvomex.external.social.common.OAuthType;
import com.dalvomex.external.social.common.Platform;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook log-in through the web: an OAuthDialog opens Facebook's authorize page, the code it
 * returns is exchanged for an access token, and the Graph "me" request then fills the user's name
 * and id on the FacebookPlatform. No Facebook SDK is used.
 */
public class FacebookProvider extends AuthenticationProvider {
    /**
     * Keys of the auth data, both when restoring it and when building it for the server.
     */
    public static final String REST_ID = "id";
    public static final String REST_ACCESS_TOKEN = "access_token";
    public static final String REST_EXPIRES = "expiration_date";

    String redirectUrl;
    private Context context;

    private FacebookPlatform platform;
    private List<String> permissions;
    private String applicationId;
    private String clientSecret;
    private final SecureRandom random = new SecureRandom();
    private String authState;

    /**
     * No context yet, so no platform is created until setContext or restoreAuthentication runs.
     */
    FacebookProvider(String applicationId, String clientSecret) {
        this.applicationId = applicationId;
        this.clientSecret = clientSecret;
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }

    /**
     * The permissions are asked for as the scope of the next authorize.
     */
    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public String getAuthType() {
        return OAuthType.FACEBOOK;
    }

    /**
     * Needs a platform, so setContext must come first. The state is random and kept, so that
     * authorize accepts only the redirect that carries it back; the scope part is empty or starts
     * with "&scope=".
     */
    @Override
    public String getAuthorizeUrl() {
        authState = new BigInteger(130, random).toString(32);
        return String.format(
                "https://www.facebook.com/dialog/oauth?client_id=%s&redirect_uri=%s&state=%s&response_type=code%s",
                platform.getApplicationId(), Uri.encode(getRedirectUrl()), authState,
                buildScopeParam());
    }

    @Override
    public String getRedirectUrl() {
        if (redirectUrl != null) {
            return redirectUrl;
        }
        return "https://www.facebook.com/connect/login_success.html";
    }

    private String buildScopeParam() {
        if (permissions == null) {
            return "";
        }
        StringBuilder scopes = new StringBuilder();
        boolean first = true;
        for (String permission : permissions) {
            if (!first) {
                scopes.append(",");
            } else {
                first = false;
            }
            scopes.append(permission);
        }
        return "&scope=" + Uri.encode(scopes.toString());
    }

    @Override
    public String getAccessToken() {
        return platform.getAccessToken();
    }

    /**
     * The code exchange: the same redirect URL as the authorize request, the app id and secret, and
     * the code read from the redirect.
     */
    @Override
    public String getAccessTokenUrl(Map<String, String> params) {
        return String.format(
                "https://graph.facebook.com/oauth/access_token?client_id=%s&redirect_uri=%s&client_secret=%s&code=%s",
                platform.getApplicationId(), Uri.encode(getRedirectUrl()),
                Uri.encode(platform.getClientSecret()), Uri.encode(params.get("code")));
    }

    @Override
    public void authorize(final AuthenticationCallback callback) {
        // The redirect carries "code", or "error" and "error_description" when the user refused.
        List<String> keys = new ArrayList<String>();
        keys.add("code");
        keys.add("error");
        keys.add("error_description");
        keys.add("state");
        OAuthDialog dialog = new OAuthDialog(context, keys, getAuthorizeUrl(), getRedirectUrl(),
                new OAuthDialog.FlowResultHandler() {
                    @Override
                    public void onFinish(Map<String, String> values) {
                        // Facebook ends its redirect with "#_=_"; OAuthDialog drops the '#', which
                        // glues "_=_" to the last value, the code or the state.
                        for (String key : Arrays.asList("code", "state")) {
                            String value = values.get(key);
                            if (value != null && value.endsWith("_=_")) {
                                values.put(key, value.substring(0, value.length() - 3));
                            }
                        }
                        if (!TextUtils.isEmpty(values.get("code")) && !authState.equals(values.get("state"))) {
                            // A code this log-in did not ask for, such as one a forged redirect brings.
                            callback.onError(new MLOAuthException("Authorization state does not match."));
                        } else if (!TextUtils.isEmpty(values.get("code"))) {
                            requestAccessToken(values, callback);
                        } else if ("access_denied".equals(values.get("error"))) {
                            callback.onCancel();
                        } else {
                            String message = values.get("error_description");
                            if (TextUtils.isEmpty(message)) {
                                message = values.get("error");
                            }
                            callback.onError(new MLOAuthException(message));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String description, String failingUrl) {
                        callback.onError(new Exception(description + "\nfail on url: " + failingUrl));
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                });
        dialog.show();
    }

    /**
     * The exchange and the "me" request run on the background executor; every outcome ends the
     * progress and reaches the callback on the main thread. A failure with a message is reported as
     * MLOAuthException, an exception is passed on.
     */
    @Override
    public void requestAccessToken(final Map<String, String> params, final AuthenticationCallback callback) {
        beginRequest(context, callback);
        DalvoMex.cloudDataService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MLRequest request = new MLRequest.Builder(getAccessTokenUrl(params)).create();
                    JSONObject tokenObj = MLClient.newClient().execute(request).parseResponse(JSONObject.class);
                    String accessToken = tokenObj.optString(REST_ACCESS_TOKEN);
                    if (TextUtils.isEmpty(accessToken)) {
                        // Graph errors come as {"error":{"message":...}}.
                        JSONObject error = tokenObj.optJSONObject("error");
                        final String message = error != null ? error.optString("message")
                                : "No access token in the response.";
                        DalvoMex.workerThread.post(new Runnable() {
                            @Override
                            public void run() {
                                endRequest();
                                callback.onError(new MLOAuthException(message));
                            }
                        });
                        return;
                    }
                    platform.setAccessToken(accessToken);
                    // expires_in is in seconds; the platform keeps the expiration date in
                    // milliseconds, as the log-in with a given token does.
                    long expiresIn = tokenObj.optLong("expires_in");
                    if (expiresIn > 0) {
                        platform.setExpires(String.valueOf(System.currentTimeMillis() + expiresIn * 1000));
                    }
                    platform.requestMe(new Platform.SignRequestCallback() {
                        @Override
                        public void done(JSONObject me, final Exception e) {
                            // The name and id are set before posting, so they are in place when
                            // onSuccess runs.
                            if (e == null) {
                                platform.setName(me.optString("name"));
                                platform.setPlatformId(me.optString("id"));
                            }
                            DalvoMex.workerThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    endRequest();
                                    if (e == null) {
                                        callback.onSuccess();
                                    } else {
                                        callback.onError(e);
                                    }
                                }
                            });
                        }
                    });
                } catch (final Exception e) {
                    DalvoMex.workerThread.post(new Runnable() {
                        @Override
                        public void run() {
                            endRequest();
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Null or empty data counts as a logout and succeeds. A value that cannot be read stops with
     * false, keeping what was already set.
     */
    @Override
    public boolean restoreAuthentication(JSONObject authData) {
        // A platform without a context holds credentials restored before any activity is attached.
        if (platform == null) {
            platform = new FacebookPlatform(null);
            setCredentials();
        }
        if (authData == null || authData.length() == 0) {
            deauthorize();
            return true;
        }
        try {
            Iterator<String> keys = authData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (REST_ACCESS_TOKEN.equals(key)) {
                    platform.setAccessToken(authData.getString(REST_ACCESS_TOKEN));
                } else if (REST_EXPIRES.equals(key)) {
                    platform.setExpires(authData.getString(REST_EXPIRES));
                } else if (REST_ID.equals(key)) {
                    platform.setPlatformId(authData.getString(REST_ID));
                } else {
                    platform.addInfo(key, authData.getString(key));
                }
            }
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /**
     * Clears the token and its expiration date; the id and name stay.
     */
    @Override
    public void deauthorize() {
        platform.setAccessToken(null);
        platform.setExpires(null);
    }

    /**
     * With no platform this returns an empty object.
     */
    @Override
    public JSONObject getAuthData() {
        JSONObject authData = new JSONObject();
        if (platform == null) {
            return authData;
        }
        try {
            authData.put(REST_ID, platform.getPlatformId());
            authData.put(REST_ACCESS_TOKEN, platform.getAccessToken());
            authData.put(REST_EXPIRES, platform.getExpires());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return authData;
    }

    /**
     * Reuses one platform across contexts so stored tokens survive.
     */
    @Override
    public void setContext(Context context) {
        if (platform == null) {
            platform = new FacebookPlatform(context);
        } else {
            platform.setContext(context);
        }
        this.context = context;
        setCredentials();
    }

    /**
     * Blank values leave the platform's previous ones.
     */
    private void setCredentials() {
        if (!TextUtils.isEmpty(applicationId)) {
            platform.setApplicationId(applicationId);
        }
        if (!TextUtils.isEmpty(clientSecret)) {
            platform.setClientSecret(clientSecret);
        }
    }
}
