/*
 * Signs a user in to Weibo through the OAuth 2 authorization-code flow and keeps the resulting
 * credentials on a WeiboPlatform. Each public provider method hands its step to the inner
 * AuthAdapter. authorize opens a web dialog on the authorize URL and checks the returned state.
 * requestAccessToken then posts the code to the token endpoint on a background executor and feeds
 * the JSON reply to restoreAuthentication, which copies it onto the platform. The platform is
 * created lazily by setContext or restoreAuthentication, so a provider built without a context has
 * none until one of them runs; getAuthData reads the same fields back out.
 */
package com.dalvomex;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.external.social.common.AuthenticationProvider;
import com.dalvomex.external.social.common.OAuthDialog;
import com.dalvomex.external.social.common.Platform;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboProvider extends AuthenticationProvider {
    /**
     * Key names shared by the token reply, restoreAuthentication and getAuthData, so auth data
     * saved from getAuthData can be restored as is.
     */
    public static final String REST_ACCESS_TOKEN = "access_token";
    public static final String REST_REFRESH_TOKEN = "refresh_token";
    public static final String REST_EXPIRES = "expires_in";
    public static final String REST_ID = "uid";

    /**
     * Package-private so MLWeiboUtils.setRedirectUrl can set it; null means getRedirectUrl falls
     * back to its default URL.
     */
    String redirectUrl;
    private Context context;

    private WeiboPlatform platform;
    private List<String> scopes;
    private String appKey;
    private String appSecret;

    private AuthenticationProvider.ProviderAdapter adapter;
    /**
     * Set by requestAccessToken and cancelled with interruption when the dialog is cancelled; it
     * holds only the most recent token exchange.
     */
    private Future pendingTask;
    private final SecureRandom random = new SecureRandom();
    /**
     * Each getAuthorizeUrl call replaces this, so only the newest dialog's redirect can pass the
     * check in onFinish.
     */
    private String authState;

    WeiboProvider(String appKey, String appSecret) {
        this(null, appKey, appSecret);
    }

    /**
     * Without a context the platform stays null, and getAuthorizeUrl and getAccessToken need it
     * until setContext or restoreAuthentication creates one.
     */
    WeiboProvider(Context context, String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        adapter = new AuthAdapter();
        MLLog.d("ML[WeiboProvider]", "Using internal weibo request");
        if (context == null) {
            return;
        }
        setContext(context);
    }

    @Override
    public Platform getPlatform() {
        return platform;
    }

    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }

    public static final class Scope {
        public static final String ALL = "all";

        public static final String EMAIL = "email";
        public static final String DIRECT_MESSAGES_WRITE = "direct_messages_write";

        public static final String DIRECT_MESSAGES_READ = "direct_messages_read";
        public static final String INVITATION_WRITE = "invitation_write";
        public static final String FRIENDSHIPS_GROUPS_READ = "friendships_groups_read";

        public static final String FRIENDHSHIPS_GROUPS_WRITE = "friendships_groups_write";

        public static final String STATUSES_TO_ME_READ = "statuses_to_me_read";

        public static final String FOLLOW_APP_OFFICIAL_MICROBLOG = "follow_app_official_microblog";

    }

    public void authorize(final AuthenticationCallback callback) {
        adapter.authorize(callback);
    }

    public boolean restoreAuthentication(JSONObject authData) {
        return adapter.restoreAuthentication(authData);
    }

    public void deauthorize() {
        adapter.deauthorize();
    }


    public String getAuthType() {
        return "weibo";
    }

    /**
     * State is random and kept, so the web flow accepts only the redirect that carries it back; the
     * scope part is empty or starts with "&scope=". Needs a platform, so setContext must come
     * first.
     */
    public String getAuthorizeUrl() {
        // 130 random bits written in base 32 give a state of at most 26 characters.
        authState = new BigInteger(130, random).toString(32);
        // The last %s takes the whole scope part, so with no scopes the URL ends at
        // response_type=code.
        return String.format(
                "https://open.weibo.cn/oauth2/authorize?client_id=%s&redirect_uri=%s&state=%s&display=mobile&response_type=code%s",
                this.platform.getAppKey(), getRedirectUrl(), authState,
                buildScopeParam());
    }

    public String getRedirectUrl() {
        if (redirectUrl != null) {
            return redirectUrl;
        }
        // Used both here and in the token request, so the two always agree while redirectUrl is
        // unchanged.
        return "https://api.weibo.com/oauth2/default.html";
    }

    /**
     * build scopes param
     *
     * @return param
     */
    private String buildScopeParam() {
        // Null scopes add nothing; a list of "email" and "all" yields "&scope=email,all", and an
        // empty list yields "&scope=" with no value.
        if (scopes == null) {
            return "";
        }
        StringBuilder scopesBuilder = new StringBuilder();
        // Commas go only between items, never before the first or after the last.
        boolean first = true;
        for (String scope : scopes) {
            if (!first) {
                scopesBuilder.append(",");
            } else {
                first = false;
            }
            scopesBuilder.append(scope);
        }
        return "&scope=" + scopesBuilder.toString();
    }

    public String getAccessToken() {
        return this.platform.getAccessToken();
    }

    public String getAccessTokenUrl(Map<String, String> params) {
        return "https://api.weibo.com/oauth2/access_token";
    }

    public void requestAccessToken(Map<String, String> params, AuthenticationCallback callback) {
        adapter.requestAccessToken(params, callback);
    }




    /**
     * Returns an empty object when no platform exists yet, and adds refresh_token only when one is
     * set.
     */
    public JSONObject getAuthData() {
        JSONObject authData = new JSONObject();
        if (platform == null) {
            return authData;
        }
        try {
            authData.put(REST_ACCESS_TOKEN, this.platform.getAccessToken());
            authData.put(REST_ID, this.platform.getPlatformId());
            authData.put(REST_EXPIRES, this.platform.getExpires());
            if (this.platform.getRefreshToken() != null) {
                authData.put(REST_REFRESH_TOKEN, this.platform.getRefreshToken());
            }
            return authData;
        } catch (JSONException e) {
            // JSON errors are rethrown unchecked, so callers need no JSONException handling.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reuses an existing platform so tokens already restored are kept, and copies key and secret
     * only when non-empty, so an empty value keeps what the platform already had.
     */
    public void setContext(Context context) {
        if (this.platform == null) {
            this.platform = new WeiboPlatform(context);
        } else {
            this.platform.setContext(context);
        }
        this.context = context;
        if (!TextUtils.isEmpty(appKey)) {
            this.platform.setAppKey(appKey);
        }
        if (!TextUtils.isEmpty(appSecret)) {
            this.platform.setAppSecret(appSecret);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        adapter.onActivityResult(requestCode, resultCode, data);
    }

    private void cancelPendingTask() {
        if (pendingTask != null) {
            // cancel(true) also interrupts an exchange that is already running.
            pendingTask.cancel(true);
        }
    }

    /**
     * Runs the Weibo OAuth flow and keeps the resulting credentials on the platform.
     */
    public class AuthAdapter extends AuthenticationProvider.ProviderAdapter {

        private AuthAdapter() {
        }

        @Override
        public void authorize(final AuthenticationCallback callback) {

            // The dialog watches the redirect for the "code" parameter, which onFinish passes on
            // to the token exchange, and for the state, which must be this log-in's.
            List<String> params = new ArrayList<>();
            params.add("code");
            params.add("state");
            OAuthDialog authDialog = new OAuthDialog(context, params,
                    getAuthorizeUrl(),
                    getRedirectUrl(),
                    new OAuthDialog.FlowResultHandler() {
                        @Override
                        public void onFinish(Map<String, String> values) {
                            // A missing or different state goes to onError and no token request is
                            // made.
                            if (!authState.equals(values.get("state"))) {
                                callback.onError(new MLException("Authorization state does not match."));
                                return;
                            }
                            requestAccessToken(values, callback);
                        }

                        @Override
                        public void onError(int errCode, String description,
                                String failingUrl) {
                            // The failing URL is appended so the error message shows where the
                            // flow stopped.
                            String errMsg = description + "\nfail on url: "
                                    + failingUrl;
                            Exception exception = new Exception(errMsg);
                            callback.onError(exception);
                        }

                        @Override
                        public void onCancel() {
                            // Order matters: stop any token exchange first, then clear stored
                            // auth, then tell the caller.
                            cancelPendingTask();
                            clearAuth();
                            callback.onCancel();
                        }
                    });
            authDialog.show();
        }


        @Override
        public void requestAccessToken(final Map<String, String> params,
                final AuthenticationCallback callback) {
            // params is the redirect's value map; only code is read from it.
            String code = params.get("code");
            final Map<String, String> form = new HashMap<String, String>();
            form.put("code", code);
            form.put("client_id", platformOf(WeiboProvider.this).getAppKey());
            form.put("client_secret", platformOf(WeiboProvider.this).getAppSecret());
            form.put("grant_type", "authorization_code");
            // Sends the same redirect_uri as the authorize URL, as OAuth 2 requires; changing
            // redirectUrl between the two steps makes them differ.
            form.put("redirect_uri", getRedirectUrl());
            progressDialog(context, callback);
            // Network work runs on the executor's background thread, and each callback is posted
            // back through runOnUiThread.
            pendingTask = DalvoMex.executor.runInBackground(new Runnable() {
                @Override
                public void run() {
                    MLRequest request =
                            new MLRequest.Builder().form(form).url(
                                    getAccessTokenUrl(params)).create();
                    MLClient client = MLClient.newClient();
                    try {
                        MLResponse response = client.execute(request);

                        final JSONObject resultObj =
                                (JSONObject) response.parseResponse(JSONObject.class);
                        // An error field wins over the HTTP code: its error_code (0 if absent, by
                        // optInt) and error text go to onError.
                        if (resultObj.has("error")) {
                            DalvoMex.executor.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(new MLException(resultObj.optInt(
                                            "error_code"), resultObj.optString("error")));
                                }
                            });
                            return;
                        }
                        if (response.getCode() == 200) {
                            // Tokens are stored on this background thread before onSuccess is
                            // posted, so the platform is already updated when the callback runs.
                            restoreAuthentication(resultObj);
                            DalvoMex.executor.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(resultObj);
                                }
                            });
                        }
                    } catch (final Exception e) {
                        // A failure in sending or parsing reaches the caller through onError on
                        // the UI thread.
                        DalvoMex.executor.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(e);
                            }
                        });
                    }
                }
            });
        }


        @Override
        public boolean restoreAuthentication(JSONObject authData) {
            if (platformOf(WeiboProvider.this) == null) {
                // A context-less platform lets saved data be restored before any setContext call.
                WeiboProvider.this.platform = new WeiboPlatform(null);
            }
            // Null or empty data clears the tokens through deauthorize and still counts as
            // success.
            if (authData == null || authData.length() == 0) {
                deauthorize();
                return true;
            }
            try {
                // Keys are applied one at a time; if one fails, such as a non-numeric expires_in,
                // those already applied stay set and false is returned.
                Iterator<String> it = authData.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    if (REST_ACCESS_TOKEN.equals(key)) {
                        platformOf(WeiboProvider.this).setAccessToken(authData.getString(
                                REST_ACCESS_TOKEN));
                    } else if (REST_EXPIRES.equals(key)) {
                        platformOf(WeiboProvider.this).setExpires(authData.getLong(REST_EXPIRES));
                    } else if (REST_ID.equals(key)) {
                        platformOf(WeiboProvider.this).setPlatformId(authData.getString(REST_ID));
                    } else if (REST_REFRESH_TOKEN.equals(key)) {
                        platformOf(WeiboProvider.this).setRefreshToken(authData.getString(
                                REST_REFRESH_TOKEN));
                    } else {
                        // Any other key is stored as a string in the platform's extra info.
                        platformOf(WeiboProvider.this).addInfo(key, authData.getString(key));
                    }
                }
            } catch (JSONException e) {
                return false;
            }

            return true;
        }

        @Override
        public void deauthorize() {
            // Clears token, expiry and refresh token but keeps uid, app key, secret and extra
            // info; a platform must already exist.
            platformOf(WeiboProvider.this).setAccessToken(null);
            platformOf(WeiboProvider.this).setExpires(0);
            platformOf(WeiboProvider.this).setRefreshToken(null);
        }


    }

    public static void cancelPendingTaskOf(WeiboProvider provider) {
        provider.cancelPendingTask();
    }

    public static void clearAuthOf(WeiboProvider provider) {
        provider.clearAuth();
    }

    /**
     * Static accessors that reach the provider's private platform, pending task and clearAuth;
     * several of them forward to the same clearAuth call.
     */
    public static WeiboPlatform platformOf(WeiboProvider provider) {
        return provider.platform;
    }

    public static void resetAuthOf(WeiboProvider provider) {
        provider.clearAuth();
    }

    public static void revokeAuthOf(WeiboProvider provider) {
        provider.clearAuth();
    }

    public static void dropAuthOf(WeiboProvider provider) {
        provider.clearAuth();
    }


}
