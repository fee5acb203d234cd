/*
 * Models a user account: an MLObject that also carries a session token, a password held outside
 * its ordinary fields, a JSON map of per-provider auth data and the set of provider names linked
 * to it. One process-wide current user lives in static fields guarded by currentUserLock.
 * getCurrentUser reads it from the "currentUser" disk entry when it is not yet resolved,
 * persistAsCurrentUser installs and writes it, and logOut clears both the field and the file.
 * Server replies pass through mergeServerFields, which strips user-only keys before the base
 * merge, and applyServerResponse, which purges null auth entries and then makes this object the
 * current user.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.external.social.common.AuthenticationProvider;
import com.dalvomex.utils.FileHandles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ObjectDecoder;
import unnamed.ObjectEncoder;
import unnamed.ResultTransformer;

@MLClassName("_User")
public class MLUser extends MLObject {
    /**
     * isWritableKey rejects any key in this list on top of the base class check, so these names
     * cannot be written as ordinary keys.
     */
    static final List<String> protectedKeys;

    static {
        protectedKeys = new ArrayList<>(Arrays.asList(new String[]{"sessionToken", "isNew", "password", "emailVerified", "installationIds"}));
    }

    /**
     * Shared by all instances and keyed by each provider's auth type; registering a second
     * provider with the same type replaces the first.
     */
    private static final Map<String, AuthenticationProvider> authProviders = new HashMap<>();

    /**
     * Read only through isAnonymousAllowed, which decides whether getCurrentUser falls back to
     * MLAnonymousUtils.lazyLogIn when no user is stored.
     */
    private static boolean anonymousAllowed;

    private static MLUser currentUser;
    /**
     * True once the disk entry has been checked; a null currentUser with this flag set means
     * nothing was stored, so getCurrentUser does not read the disk again.
     */
    private static boolean currentUserResolved = false;
    static final Object currentUserLock = new Object();

    /**
     * Guards the per-instance auth state: sessionToken, password, authData, linkedProviders,
     * loggedIn, authenticated and newUser.
     */
    public final Object authLock = new Object();

    private String sessionToken;
    /**
     * Held only in this field; encodeWithAuthData adds it to the payload only when the anonymous
     * auth entry is JSONObject.NULL.
     */
    private String password = null;

    /**
     * Maps an auth type to that provider's JSON; an entry of JSONObject.NULL marks an anonymous
     * link being removed on a saved user.
     */
    private JSONObject authData;
    private boolean newUser;
    private boolean loggedIn;

    private Set<String> linkedProviders;

    /**
     * Unmodifiable wrapper over the live linkedProviders set, so callers see later changes but
     * cannot add or remove entries themselves.
     */
    private final Set<String> linkedProvidersView;

    /**
     * Set by password and auth-data changes so needsSave reports true even when no ordinary field
     * is dirty; persistAsCurrentUser clears it.
     */
    private boolean authDirty;
    /**
     * Set by createWithAuthData and cleared by persistAsCurrentUser; while true, validateSave and
     * isAuthenticated accept the user without a session token.
     */
    boolean authenticated = false;

    /**
     * Null means the server has not reported the flag; isEmailVerified returns it as is in that
     * case.
     */
    private Boolean emailVerified;

    private Boolean mobilePhoneVerified;

    public MLUser() {
        super();
        authData = new JSONObject();
        loggedIn = false;

        linkedProviders = new HashSet<>();
        linkedProvidersView = Collections.unmodifiableSet(linkedProviders);
    }

    /**
     * getCurrentUser takes currentUserLock itself; the lock is reentrant, so holding it here does
     * not block that call.
     */
    public static String getCurrentUserId() {
        MLUser user;
        synchronized (currentUserLock) {
            user = getCurrentUser();
        }
        return user == null ? null : user.getObjectId();
    }

    /**
     * A null subclass falls back to MLUser. The new user is marked logged in and locally
     * authenticated and becomes current in memory only, without being written to disk.
     */
    static <T extends MLUser> MLUser createWithAuthData(Class<T> subclass, String authType, JSONObject authData) {
        MLUser user;
        if (null == subclass) {
            user = MLUser.create(MLUser.class);
        } else {
            user = MLUser.create(subclass);
        }
        synchronized (user.authLock) {
            user.loggedIn = true;
            user.authenticated = true;
            try {
                user.authData.put(authType, authData);
                user.linkedProviders.add(authType);
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("authData", e);
            }
        }
        synchronized (currentUserLock) {
            currentUser = user;
            currentUserResolved = false;
        }
        return user;
    }

    /**
     * Three paths: a cached user is returned at once; if the disk was already checked and found
     * empty, an anonymous lazy login may run and whatever currentUser then holds is returned,
     * possibly null; otherwise the disk entry is loaded, recorded as resolved, and a loaded user
     * is marked logged in.
     */
    public static <T extends MLUser> MLUser getCurrentUser(Class<T> subclass) {
        DalvoMex.checkInitialized();
        MLUser user;
        boolean resolved;
        synchronized (currentUserLock) {
            user = currentUser;
            resolved = currentUserResolved;
        }
        if (user != null) {
            return user;
        }
        if (resolved) {
            if (isAnonymousAllowed()) {
                MLAnonymousUtils.lazyLogIn(subclass);
            }
            return currentUser;
        }
        // Returns null when no user was stored, which still marks the state as resolved below.
        user = (MLUser) loadFromDisk("currentUser");

        synchronized (currentUserLock) {
            currentUser = user;
            currentUserResolved = true;
        }
        if (user != null) {
            synchronized (user.authLock) {
                user.loggedIn = true;
            }
            return user;
        }
        if (isAnonymousAllowed()) {
            MLAnonymousUtils.lazyLogIn(subclass);
            return currentUser;
        }
        return null;

    }

    public static MLUser getCurrentUser() {
        return getCurrentUser(MLUser.class);
    }

    static String getCurrentSessionToken() {
        MLUser user = getCurrentUser();
        return null != user ? user.getSessionToken() : null;
    }

    /**
     * After registration the current user, if any, immediately tries to restore its session for
     * that provider, which drops its auth data for that type if restoration fails.
     */
    static void registerAuthProvider(AuthenticationProvider provider) {
        authProviders.put(provider.getAuthType(), provider);
        MLUser user = getCurrentUser();
        if (user != null) {
            user.restoreAuthType(provider.getAuthType());
        }
    }

    static Map<String, AuthenticationProvider> getAuthProviders() {
        return Collections.unmodifiableMap(authProviders);
    }

    /**
     * Each linked provider that is also registered is deauthorized and the session is cleared
     * before the static reference is dropped and the stored file deleted. currentUserResolved is
     * left unchanged.
     */
    public static void logOut() {
        DalvoMex.checkInitialized();
        MLUser currentUser;
        synchronized (currentUserLock) {
            currentUser = MLUser.currentUser;
        }
        if (currentUser != null) {
            synchronized (currentUser.authLock) {
                Set<String> linkedProviders = currentUser.getLinkedProviders();
                for (String authType : linkedProviders) {
                    currentUser.deauthorizeAuthType(authType);
                }
                currentUser.loggedIn = false;
                currentUser.newUser = false;
                currentUser.sessionToken = null;
                currentUser.trackLogOutEvent(true);
            }
        }
        synchronized (currentUserLock) {
            MLUser.currentUser = null;
        }
        // Removing the stored copy means a later disk load finds nothing for this user.
        FileHandles.absolute(DalvoMex.getDataDirectory(), "currentUser").delete();
    }

    static boolean isAnonymousAllowed() {
        return anonymousAllowed;
    }

    public static MLQuery<MLUser> getQuery() {
        return MLQuery.getQuery(MLUser.class);
    }

    static void clearCurrentUser() {
        synchronized (currentUserLock) {
            currentUser = null;
            currentUserResolved = false;
        }
    }

    /**
     * The first check rejects a user that has neither local authentication nor an objectId; once
     * past it, a user that is not locally authenticated has an objectId, so the second check can
     * compare it with the current user's id.
     */
    @Override
    public void validateSave() {
        MLUser currentUser = MLUser.getCurrentUser();
        synchronized (authLock) {
            if (!isLocallyAuthenticated() && null == getObjectId()) {
                throw new IllegalStateException("Cannot save a MLUser until it has been signed up." +
                        " Call signUp first.");
            }
            if (!isLocallyAuthenticated() && !isAuthenticated() && isDirty() && !getObjectId().equals(currentUser.getObjectId())) {
                throw new IllegalStateException("Cannot save a MLUser that is not authenticated.");
            }
        }
    }

    /**
     * Locks on the class so concurrent installs of a current user run one at a time. A transient
     * user is rejected, and an anonymous user never replaces a non-anonymous current user.
     */
    public void persistAsCurrentUser() {
        synchronized (MLUser.class) {
            authDirty = false;
            if (isTransient()) {
                throw new IllegalStateException("Cannot save a MLUser until it has been signed up." +
                        " Call signUp first.");
            }
            // An anonymous user does not replace a current user that is not anonymous.
            if (MLAnonymousUtils.isLinked(this)) {
                synchronized (currentUserLock) {
                    if (currentUser != null && !MLAnonymousUtils.isLinked(currentUser)) {
                        return;
                    }
                }
            }
            // logOut runs before this object becomes current, so it tears down the previous
            // current user and deletes its stored file.
            if (!isLoggedIn()) {
                logOut();
            }
            currentUser = this;
            loggedIn = true;
            authenticated = false;

            // Writes this object to the same "currentUser" entry that getCurrentUser loads from.
            super.saveToDisk("currentUser");
        }
    }

    /**
     * Only a type that is both registered and linked to this user is deauthorized; others are
     * ignored.
     */
    private void deauthorizeAuthType(String authType) {
        synchronized (authLock) {
            if (authProviders.containsKey(authType)
                    && linkedProviders.contains(authType)) {
                AuthenticationProvider provider = authProviders.get(authType);
                deauthorizeProvider(provider);
            }
        }
    }

    private void deauthorizeProvider(AuthenticationProvider provider) {
        provider.deauthorize();
    }

    /**
     * True when the local flag is set, or when this object has a session token and its objectId
     * equals the current user's objectId; for example, a fetched copy of the current user with a
     * token passes, but another user's object does not.
     */
    public boolean isAuthenticated() {
        synchronized (authLock) {
            MLUser current = MLUser.getCurrentUser();
            return isLocallyAuthenticated() || sessionToken != null && current != null &&
                    getObjectId() != null && getObjectId().equals(current.getObjectId());
        }
    }

    boolean isLocallyAuthenticated() {
        synchronized (authLock) {
            return authenticated;
        }
    }

    @Override
    public void delete(String key) {
        // The username cannot be removed; an exception is thrown before the base delete runs.
        if ("username".equals(key)) {
            throw MLExceptionHandler.removeUserName();
        }
        super.delete(key);
    }

    @Override
    public void put(String key, Object value) {
        synchronized (authLock) {
            // Giving a user a username removes any anonymous link, so the account stops being
            // anonymous.
            if ("username".equals(key)) {
                clearAnonymousLink();
            }
            if ("password".equals(key)) {
                // The password is copied into the private field, and authDirty is set, before the
                // base put runs.
                setPassword((String) value);
            }
            super.put(key, value);
        }
    }

    public JSONObject getAnonymousAuthData() {
        return authData.optJSONObject("anonymous");
    }

    void setAuthData(String authType, JSONObject data) {
        // Linking any provider other than anonymous clears the anonymous link first, so an
        // anonymous user is converted rather than keeping both links.
        if (!authType.equals("anonymous")) {
            this.clearAnonymousLink();
        }
        linkedProviders.add(authType);
        try {
            authData.put(authType, data);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("authData", e);
        }
        authDirty = true;
    }

    /**
     * The type is written as an empty object rather than removed, so the next saved authData still
     * names it.
     */
    void removeAuthData(String authType) {
        synchronized (this.authLock) {
            linkedProviders.remove(authType);
            try {
                authData.put(authType, new JSONObject());
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("authData", e);
            }
            authDirty = true;
        }
    }

    /**
     * Does nothing unless this user is logged in and a provider is registered for the type; if the
     * provider reports it cannot restore from the stored data, that type's auth data is removed.
     */
    public void restoreAuthType(String authType) {
        synchronized (authLock) {
            if (!isLoggedIn()) {
                return;
            }
            if (!authProviders.containsKey(authType)) {
                return;
            }
            AuthenticationProvider provider = authProviders.get(authType);
            if (false == provider.restoreAuthentication(authData.optJSONObject(provider.getAuthType()))) {
                removeAuthData(authType);
            }
        }
    }

    private void clearAnonymousLink() {
        synchronized (authLock) {
            if (MLAnonymousUtils.isLinked(this)) {
                linkedProviders.remove("anonymous");
                try {
                    // A saved user needs JSONObject.NULL sent to the server to unlink the
                    // anonymous identity; an unsaved user has nothing on the server, so the key is
                    // simply dropped.
                    if (null != getObjectId()) {
                        authData.put("anonymous", JSONObject.NULL);
                    } else {
                        authData.remove("anonymous");
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                authDirty = true;
            }
        }
    }

    /**
     * A null argument changes nothing, so restoring a previous value that was absent leaves the
     * current auth data in place.
     */
    public void setAnonymousAuthData(JSONObject newAuth) {
        synchronized (this.authLock) {
            if (newAuth != null) {
                linkedProviders.add("anonymous");
                try {
                    authData.put("anonymous", newAuth);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public Set<String> getLinkedProviders() {
        synchronized (authLock) {
            return linkedProvidersView;
        }
    }

    /**
     * Adds the session token only when non-empty, each verification flag only when known, and
     * authData only when it has at least one entry.
     */
    @Override
    JSONObject encodeForSave(ObjectEncoder encoder) {
        synchronized (authLock) {
            JSONObject json = super.encodeForSave(encoder);
            try {
                if (!TextUtils.isEmpty(sessionToken)) {
                    json.put("sessionToken", sessionToken);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("sessionToken", e);
            }
            try {
                if (null != emailVerified) {
                    json.put("emailVerified", emailVerified);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("emailVerified", e);
            }
            try {
                if (null != mobilePhoneVerified) {
                    json.put("mobilePhoneVerified", mobilePhoneVerified);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("mobilePhoneVerified", e);
            }
            try {
                if (authData.length() > 0) {
                    json.put("authData", authData);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("authData", e);
            }
            return json;
        }
    }

    @Override
    public JSONObject encodeWithAuthData(Map<String, ResultTransformer> blobs, ObjectEncoder encoder) {
        JSONObject json = super.encodeWithAuthData(blobs, encoder);
        try {
            if (authData.length() > 0) {
                json.put("authData", authData);
            }
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("authData", e);
        }
        // The password is sent only while the anonymous entry is JSONObject.NULL, which
        // clearAnonymousLink sets on a saved user when it gains a username or another provider.
        if (authData.has("anonymous")) {
            try {
                if (authData.get("anonymous").equals(JSONObject.NULL) &&
                        password != null) {
                    json.put("password", password);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("authData", e);
            }
        }
        return json;
    }

    /**
     * Each user-only key is copied into its field and removed from data before the base merge, so
     * it is not stored as an ordinary field. Auth entries are merged one key at a time; a null
     * entry is stored in authData but not added to linkedProviders.
     */
    @Override
    void mergeServerFields(JSONObject data, ObjectDecoder decoder, boolean completeData) {
        if (data.has("sessionToken")) {
            try {
                sessionToken = data.getString("sessionToken");
                data.remove("sessionToken");
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        if (data.has("authData")) {
            try {
                JSONObject newAuthData = data.getJSONObject("authData");
                Iterator<String> keys = newAuthData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    authData.put(key, newAuthData.get(key));
                    if (!newAuthData.isNull(key)) {
                        linkedProviders.add(key);
                    }
                }
                data.remove("authData");
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        if (data.has("isNew")) {
            try {
                newUser = data.getBoolean("isNew");
                data.remove("isNew");
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }

        if (data.has("emailVerified")) {
            try {
                emailVerified = data.getBoolean("emailVerified");
                data.remove("emailVerified");
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }

        if (data.has("mobilePhoneVerified")) {
            try {
                mobilePhoneVerified = data.getBoolean("mobilePhoneVerified");
                data.remove("mobilePhoneVerified");
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        super.mergeServerFields(data, decoder, completeData);
    }

    //public field accessors

    public boolean isNew() {
        synchronized (authLock) {
            return newUser;
        }
    }

    /**
     * @return Whether the user is email verified or not, return {@code null} if can not determine whether the user is email verified or not.
     */
    public Boolean isEmailVerified() {
        // A Boolean stored under the key takes precedence; otherwise the flag captured by
        // mergeServerFields is returned, which stays null until the server sends it.
        Object verified = get("emailVerified");
        if (verified instanceof Boolean) {
            return (Boolean) verified;
        }
        return emailVerified;
    }

    /**
     * @return Whether the user is phone verified or not, return {@code null} if can not determine whether the user is phone verified or not.
     */
    public Boolean isPhoneVerified() {
        Object verified = get("mobilePhoneVerified");
        if (verified instanceof Boolean) {
            return (Boolean) verified;
        }
        return mobilePhoneVerified;
    }

    boolean isLoggedIn() {
        synchronized (authLock) {
            return loggedIn;
        }
    }

    public String getUserName() {
        return getString("username");
    }

    public void setUserName(String userName) {
        put("username", userName);
    }

    public void setPassword(String password) {
        synchronized (authLock) {
            this.password = password;
            this.authDirty = true;
        }
    }

    public String getPassword() {
        return password;
    }

    @Override
    boolean needsSave(boolean ignoreIsDirty) {
        // An auth-only change, such as a new password, is enough to make the object need saving.
        return authDirty || super.needsSave(ignoreIsDirty);
    }

    public String getEmail() {
        return getString("email");
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public String getSessionToken() {
        synchronized (authLock) {
            return sessionToken;
        }
    }


    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }


    //overridden save/load logic

    @Override
    public void validateDelete() {
        // The base checks run first; then a dirty user that is not authenticated cannot be
        // deleted.
        synchronized (authLock) {
            super.validateDelete();
            if (!isAuthenticated() && isDirty()) {
                throw new IllegalArgumentException("Cannot delete a MLUser that is not authenticated.");
            }
        }
    }

    /**
     * Removes each auth entry whose value is JSON null, removes it from linkedProviders, and has a
     * registered provider of that type restore with null.
     */
    private void removeNullAuthData() {
        synchronized (authLock) {
            Iterator<String> keys = authData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (authData.isNull(key)) {
                    keys.remove();
                    linkedProviders.remove(key);
                    if (authProviders.containsKey(key)) {
                        authProviders.get(key).restoreAuthentication(null);
                    }
                }
            }
        }
    }

    @Override
    void applyServerResponse(JSONObject response, Map<String, ResultTransformer> blobs) {
        // Order matters: the response is merged first, null auth entries are then purged, and only
        // then is the user installed and saved as current.
        super.applyServerResponse(response, blobs);
        removeNullAuthData();
        persistAsCurrentUser();
    }

    public void onSignUpResult(JSONObject response, Map<String, ResultTransformer> blobs) {
        applyServerResponse(response, blobs);
        // Set after applyServerResponse so the flag reflects this sign-up.
        newUser = true;
        MLAnalytics.trackTimeLineEvent(0);
    }

    // internal utility methods for use by other classes

    public MLUser loginFromResponse(JSONObject response, Map<String, ResultTransformer> blobs) {
        // Builds a new user from the response instead of updating this instance; the returned
        // object is the one made current.
        MLUser user = (MLUser) MLObject.fromJson(response, "_User", true);
        user.persistAsCurrentUser();
        MLAnalytics.trackTimeLineEvent(1);
        return user;
    }

    void trackLogOutEvent(boolean async) {
        // Records timeline event 2; the async argument does not change what is done.
        MLAnalytics.trackTimeLineEvent(2);
    }

    @Override
    boolean isWritableKey(String key) {
        // A key must pass the base check and also not be in protectedKeys.
        return super.isWritableKey(key) && !protectedKeys.contains(key);
    }
}
