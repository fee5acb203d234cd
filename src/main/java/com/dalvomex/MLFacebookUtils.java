package com.dalvomex;

import android.app.Activity;

import com.dalvomex.utils.JSONDelegate;

import java.util.List;

import org.json.JSONObject;

/**
 * Provides a set of utilities for using Facebook with MLUser.
 */
public final class MLFacebookUtils {
    /**
     * Becomes true only in initialize(). The methods that call checkInitialized() throw until
     * then.
     */
    private static boolean initialized = false;
    private static FacebookProvider provider;
    private static FacebookPlatform platform;

    private MLFacebookUtils() {
    }

    /**
     * Initializes Facebook for MLUser. This must be called before you may use
     * MLFacebookUtils.
     * 
     * @param applicationId
     *            Facebook application id
     * @param clientSecret
     *            Facebook authentication secret key
     */
    public static void initialize(String applicationId, String clientSecret) {
        // A repeat call replaces the provider and registers it again. getPlatform() still returns
        // the platform cached from the earlier provider, because that cache is never reset.
        provider = new FacebookProvider(applicationId, clientSecret);
        MLUser.registerAuthenticationProvider(getProvider());
        initialized = true;
    }

    /**
     * Built lazily from the provider and then cached. Returns null before initialize().
     */
    public static FacebookPlatform getPlatform() {
        if (platform != null) {
            return platform;
        }
        if (getProvider() == null) {
            return null;
        }

        platform = (FacebookPlatform) getProvider().getPlatform();
        return platform;
    }

    public static FacebookProvider getProvider() {
        return provider;
    }

    /**
     * @see #logInInBackground(List, Activity, LogInCallback)
     */
    public static void logInInBackground(Activity activity, LogInCallback callback) {
        checkInitialized();
        logInInBackground(null, activity, callback);
    }

    /**
     * Logs in a user using Facebook, and then logs in (or creates, in
     * the case where it is a new user) a DalvoMex user based on the Facebook
     * account.
     * <p/>
     * <p>
     * The given activity is used as the context of the Facebook login flow.
     * </p>
     *
     * @param permissions A list of permissions to authorize.
     * @param activity    The Android activity in which the login flow should execute.
     * @param callback    The callback {@code LogInCallback()}
     */
    public static void logInInBackground(List<String> permissions,
                                         Activity activity, LogInCallback callback) {
        checkInitialized();
        // A null or empty list keeps whatever permissions the provider already has, so this call
        // may reuse permissions from an earlier login or link.
        if (permissions != null && permissions.size() > 0) {
            getProvider().setPermissions(permissions);
        }
        // The activity is set before the login starts, so the flow runs in it.
        getProvider().setContext(activity);
        MLUserManager.logInWithProviderInBackground(getAuthType(), callback);
    }

    /**
     * Logs in (or creates, in the case where it is a new user) a DalvoMex user
     * based on an existing Facebook authentication.
     *
     * @param facebookId     The Facebook user id.
     * @param accessToken    The Facebook access token.
     * @param expirationDate The expiration date of the access token.
     * @param callback       {@code LogInCallback()}
     * @see com.dalvomex.FacebookProvider#restoreAuthentication(org.json.JSONObject)
     */
    public static void logInInBackground(String facebookId, String accessToken,
                                         long expirationDate, LogInCallback callback) {
        // This overload does not call checkInitialized(). Before initialize() the null provider
        // causes a NullPointerException instead of an IllegalStateException.
        JSONObject authData = new JSONDelegate()
                .putAlways("id", facebookId)
                .putAlways("access_token", accessToken)
                .putAlways("expiration_date", expirationDate).build();
        // The provider is restored with the same authData that is sent to the server, so its local
        // token matches the login being made.
        getProvider().restoreAuthentication(authData);
        MLUserManager.logInWithAuthDataInBackground(getAuthType(), authData, callback);
    }

    /**
     * Gets whether the user has their account linked to Facebook.
     *
     * @param user User to check for a facebook link.
     * @return True if the user has their account linked to Facebook.
     */
    public static boolean isLinked(MLUser user) {
        // The user must not be null, and the provider must exist to supply the auth type.
        return user.getLinkedServiceNames().contains(getAuthType());
    }

    /**
     * Links Facebook to an existing MLUser. The user is authenticated with
     * Facebook, and then the account is linked to the MLUser.
     * <p/>
     * <p>
     * The given activity is used as the context of the Facebook login flow.
     * </p>
     *
     * @param user        User to link to Facebook.
     * @param permissions Facebook permission string.
     * @param activity    The Android activity in which the login flow should execute.
     * @param callback    The callback {@code SaveCallback()}
     */
    public static void linkInBackground(MLUser user,
                                        List<String> permissions, Activity activity, SaveCallback callback) {
        checkInitialized();
        // As with login, a null or empty list leaves the provider's existing permissions in place.
        if (permissions != null && permissions.size() > 0) {
            getProvider().setPermissions(permissions);
        }
        getProvider().setContext(activity);
        MLUserManager.linkWithProviderInBackground(user, getAuthType(), callback);
    }

    /**
     * @see #linkInBackground(com.dalvomex.MLUser, List, Activity, SaveCallback)
     */
    public static void linkInBackground(MLUser user, Activity activity, SaveCallback callback) {
        linkInBackground(user, null, activity, callback);
    }

    /**
     * Links an existing Facebook authentication to an existing MLUser.
     *
     * @param user           User to link to Facebook.
     * @param facebookId     The Facebook user id.
     * @param accessToken    The Facebook access token.
     * @param expirationDate The expiration date of the access token.
     * @param callback       {@code SaveCallback()}
     * @see com.dalvomex.FacebookProvider#restoreAuthentication(org.json.JSONObject)
     */
    public static void linkInBackground(MLUser user, String facebookId,
                                        String accessToken, long expirationDate, SaveCallback callback) {
        // Like the login overload, this skips checkInitialized(). The provider takes the token
        // before the server link is requested.
        JSONObject authData = new JSONDelegate().putAlways("id", facebookId)
                .putAlways("access_token", accessToken)
                .putAlways("expiration_date", expirationDate)
                .build();
        getProvider().restoreAuthentication(authData);
        MLUserManager.linkWithAuthDataInBackground(user, getAuthType(), authData, callback);
    }

    /**
     * Unlinks the MLUser from a Facebook account.
     *
     * @param user     User to unlink from Facebook.
     * @param callback The callback {@code SaveCallback()}
     */
    public static void unlinkInBackground(MLUser user, final SaveCallback callback) {
        checkInitialized();
        // When the user is not linked, this reports success at once with no server call. A null
        // callback is allowed here.
        if (isLinked(user)) {
            MLUserManager.unlinkFromInBackground(user, getAuthType(), callback);
        } else {
            if (callback != null) {
                callback.internalDone(null, null);
            }
        }
    }

    /**
     * The guard for the public entry points. It throws IllegalStateException until initialize()
     * has run.
     */
    private static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException(
                    "You must call MLFacebookUtils.initialize() before using MLFacebookUtils");
        }
    }

    private static String getAuthType() {
        return getProvider().getAuthType();
    }

    /**
     * Needs initialize() first. This method does not check, so without it the null provider
     * throws.
     */
    public static void setRedirectUrl(String redirectUrl) {
        getProvider().redirectUrl = redirectUrl;
    }

}
