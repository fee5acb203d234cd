/*
 * Static entry point that wires a single WeiboProvider into the user system and offers log-in,
 * link and unlink calls for it. initialize must run first: it creates the provider without a
 * context and registers it, and the browser-based calls check for this. Each browser-based call
 * sets optional scopes and the activity as context, which creates the provider's platform on first
 * use, then hands off to MLUserManager by the auth type "weibo". The token-based calls instead
 * restore the given token, id and expiry into the provider before passing the same JSON on.
 */
package com.dalvomex;

import android.app.Activity;
import android.content.Intent;

import com.dalvomex.utils.JSONDelegate;

import java.util.List;

import org.json.JSONObject;

public final class MLWeiboUtils {

    /**
     * Cached from the provider on the first non-null lookup and reused after that.
     */
    private static WeiboPlatform platform;
    private static WeiboProvider provider;
    private static boolean initialized;

    private MLWeiboUtils() {
    }

    public static WeiboPlatform getPlatform() {
        if (platform != null) {
            return platform;
        }
        // Before initialize there is no provider, and before any setContext the provider has no
        // platform; both return null and leave the cache empty, so a later call tries again.
        if (getProvider() == null) {
            return null;
        }
        platform = (WeiboPlatform) getProvider().getPlatform();
        return platform;
    }

    public static WeiboProvider getProvider() {
        return provider;
    }

    /**
     * Each call builds and registers a new provider, dropping any earlier scopes and context.
     */
    public static void initialize(String appKey, String appSecret) {
        provider = new WeiboProvider(appKey, appSecret);
        MLUser.registerAuthenticationProvider(getProvider());
        initialized = true;
    }

    public static void logInInBackground(Activity activity, LogInCallback callback) {
        checkInitialized();
        getProvider().setContext(activity);
        MLUserManager.logInWithProviderInBackground(getAuthType(), callback);
    }


    public static void logInInBackground(List<String> scopes, Activity activity,
            LogInCallback callback) {
        checkInitialized();
        // Only a non-empty list replaces the scopes, so null or empty keeps those of an earlier
        // call.
        if (scopes != null && scopes.size() > 0) {
            getProvider().setScopes(scopes);
        }
        getProvider().setContext(activity);
        MLUserManager.logInWithProviderInBackground(getAuthType(), callback);
    }


    public static void logInBackground(String userId, String accessToken, long expiration,
            LogInCallback callback) {
        // Built with the provider's own key names, so restoreAuthentication reads the id, token
        // and expiry back.
        JSONObject authObj = new JSONDelegate().putAlways(WeiboProvider.REST_ACCESS_TOKEN,
                accessToken)
                .putAlways(WeiboProvider.REST_ID, userId)
                .putAlways(WeiboProvider.REST_EXPIRES, expiration)
                .build();
        // Restoring first puts the token on the provider's platform before the log-in request
        // runs.
        getProvider().restoreAuthentication(authObj);
        MLUserManager.logInWithAuthDataInBackground(getAuthType(), authObj, callback);
    }


    public static boolean isLinked(MLUser user) {
        return user.getLinkedServiceNames().contains(getAuthType());
    }

    public static void linkInBackground(MLUser user, Activity activity, SaveCallback callback) {
        checkInitialized();
        getProvider().setContext(activity);
        MLUserManager.linkWithProviderInBackground(user, getAuthType(), callback);
    }

    public static void linkInBackground(MLUser user, List<String> scopes, Activity activity,
            SaveCallback callback) {
        checkInitialized();
        if (scopes != null && scopes.size() > 0) {
            getProvider().setScopes(scopes);
        }
        getProvider().setContext(activity);
        MLUserManager.linkWithProviderInBackground(user, getAuthType(), callback);
    }

    public static void linkInBackground(MLUser user, String userId, String accessToken,
            long expiration, SaveCallback callback) {
        JSONObject authObj = new JSONDelegate().putAlways(WeiboProvider.REST_ACCESS_TOKEN,
                accessToken)
                .putAlways(WeiboProvider.REST_ID, userId)
                .putAlways(WeiboProvider.REST_EXPIRES, expiration)
                .build();
        getProvider().restoreAuthentication(authObj);
        MLUserManager.linkWithAuthDataInBackground(user, getAuthType(), authObj, callback);
    }

    public static void unlinkInBackground(MLUser user, SaveCallback callback) {
        checkInitialized();
        if (isLinked(user)) {
            MLUserManager.unlinkFromInBackground(user, getAuthType(), callback);
        } else if (callback != null) {
            callback.internalDone(null, null);
        }
    }

    private static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException(
                    "You must call MLWeiboUtils.initialize() before using MLWeiboUtils.");
        }
    }

    private static String getAuthType() {
        return getProvider().getAuthType();
    }


    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        getProvider().onActivityResult(requestCode, resultCode, intent);
    }

    public static void setRedirectUrl(String url) {
        // Takes effect only when set before authorizing, since the authorize URL and the token
        // request both read it; null brings back the default.
        getProvider().redirectUrl = url;
    }
}
