/*
 * Static entry point for QQ sign-in that wires a single QQProvider into MLUser and forwards login,
 * link and unlink requests to MLUserManager under the provider's auth type. initialize() must run
 * first: it creates the provider, registers it, and sets the flag that ensureInitialized() checks.
 * The SDK-driven overloads point the provider at the caller's Activity before starting. The
 * token-based overloads first load the given openid, token and expiry into the provider, then send
 * the same JSON as auth data. The host Activity must pass its results to onActivityResult so the
 * QQ SDK reply reaches the pending login.
 */
package com.dalvomex;

import android.app.Activity;
import android.content.Intent;

import com.dalvomex.utils.JSONDelegate;

import org.json.JSONObject;

/**
 * 腾讯QQ授权工具类
 */
public final class MLQQUtils {

    /**
     * Cached on the first getPlatform() call that finds a provider, and returned as is on later
     * calls.
     */
    private static QQPlatform platform;
    private static QQProvider provider;
    private static boolean initialized;

    private MLQQUtils() {
    }

    /**
     * Returns null until initialize() has created a provider.
     */
    public static QQPlatform getPlatform() {
        if (platform != null) {
            return platform;
        }
        if (getProvider() == null) {
            return null;
        }
        platform = (QQPlatform) getProvider().getPlatform();
        return platform;
    }

    public static QQProvider getProvider() {
        return provider;
    }

    /**
     * Each call builds a new provider and registers it again with MLUser.
     */
    public static void initialize(String appId) {
        provider = new QQProvider(appId);
        MLUser.registerAuthenticationProvider(getProvider());
        initialized = true;
    }

    public static void logInInBackground(Activity activity, LogInCallback callback) {
        ensureInitialized();
        getProvider().setContext(activity);
        MLUserManager.logInWithProviderInBackground(currentAuthType(), callback);
    }

    /**
     * Uses the provider without calling ensureInitialized(), so initialize() must already have set
     * it. For example, ("o1", "t1", 3600) yields
     * {"access_token":"t1","openid":"o1","expires_in":3600}.
     */
    public static void logInBackground(String openId, String accessToken, long expiresIn, LogInCallback callback) {
        JSONObject authData = new JSONDelegate().putAlways(QQProvider.REST_ACCESS_TOKEN, accessToken).putAlways(QQProvider.REST_ID, openId)
                .putAlways(QQProvider.REST_EXPIRES, expiresIn).build();
        getProvider().restoreAuthentication(authData);
        MLUserManager.logInWithAuthDataInBackground(currentAuthType(), authData, callback);
    }

    /**
     * A user counts as linked when the auth type, "qq" from the provider, is among its linked
     * service names.
     */
    public static boolean isLinked(MLUser user) {
        return user.getLinkedServiceNames().contains(currentAuthType());
    }

    public static void linkInBackground(MLUser user, Activity activity, SaveCallback callback) {
        ensureInitialized();
        getProvider().setContext(activity);
        MLUserManager.linkWithProviderInBackground(user, currentAuthType(), callback);
    }

    public static void linkInBackground(MLUser user, String openId, String accessToken, long expiresIn, SaveCallback callback) {
        JSONObject authData = new JSONDelegate().putAlways(QQProvider.REST_ACCESS_TOKEN, accessToken).putAlways(QQProvider.REST_ID, openId)
                .putAlways(QQProvider.REST_EXPIRES, expiresIn).build();
        getProvider().restoreAuthentication(authData);

        MLUserManager.linkWithAuthDataInBackground(user, currentAuthType(), authData, callback);
    }

    /**
     * When the user is not linked, nothing is sent and a non-null callback is completed at once
     * with two null arguments.
     */
    public static void unlinkInBackground(MLUser user, SaveCallback callback) {
        ensureInitialized();
        if (isLinked(user)) {
            MLUserManager.unlinkFromInBackground(user, currentAuthType(), callback);
        } else {
            if (callback != null) {
                callback.internalDone(null, null);
            }
        }
    }

    private static void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException("You must call MLQQUtils.initialize() before using MLQQUtils.");
        }
    }


    private static String currentAuthType() {
        return getProvider().getAuthType();
    }

    /**
     * Returns true only when the provider handed the result to its login listener.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return getProvider().onActivityResult(requestCode, resultCode, data);
    }


}
