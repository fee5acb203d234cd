/*
 * MLUser holds one user's record together with its login state: session token, password,
 * verification flags and an authData JSON object keyed by auth type, with a key set naming the
 * linked types. It also keeps one process-wide current user. That user is set by
 * createWithAuthData or saveCurrentUser, read lazily from the "currentUser" disk entry on the
 * first getCurrentUser call, and cleared by logOut or clearCurrentUserFromMemory. Server responses
 * pass through mergeFromServer, which removes the login fields before MLObject stores the rest.
 * mergeAfterSave then prunes null auth entries and makes the user current, while encodeForDisk and
 * encodeForSave write those fields back out. currentUserLock guards the shared current-user state
 * and authLock guards each user's own fields.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.external.social.common.AuthenticationProvider;
import com.dalvomex.sdk.Codec;
import com.dalvomex.sdk.JsonNode;
import com.dalvomex.sdk.ResponseConverter;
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

/**
 * The MLUser is a local representation of user data that can be saved and retrieved from the DalvoMex cloud.
 */
@MLClassName("_User")
public class MLUser extends MLObject {

    /**
     * The process-wide user; it is null after logOut or clearCurrentUserFromMemory, or when no
     * disk copy exists.
     */
    private static MLUser currentUser;

    /**
     * True once getCurrentUser has tried the disk, even if it found nothing, so later calls return
     * the in-memory value without reading the file again.
     */
    private static boolean currentUserLoaded = false;
    /**
     * Read only through isAnonymousEnabled; when it is true, getCurrentUser registers the
     * requested subclass with MLAnonymousUtils instead of returning null.
     */
    private static boolean anonymousAuthEnabled;

    /**
     * Guards currentUser, currentUserLoaded and lifecycleListener across threads.
     */
    static final Object currentUserLock = new Object();

    private String sessionToken;
    private String password;

    /**
     * Maps each auth type to that provider's data; a value may be JSONObject.NULL (anonymous
     * unlinked from a saved user) or an empty object (removed through removeAuthData).
     */
    private JSONObject authData;
    /**
     * Guards the per-user auth fields below; several methods call getCurrentUser before taking it.
     */
    public final Object authLock = new Object();
    private boolean isNewUser;
    private boolean loaded;

    /**
     * Names the auth types that currently hold live data, which can differ from the keys in
     * authData because null or emptied entries stay there.
     */
    private Set<String> authDataKeys;
    private final Set<String> authDataKeysView;
    /**
     * Makes hasChanges report true after password or authData edits even when no ordinary field
     * changed; saveCurrentUser clears it.
     */
    private boolean authDataDirty;
    /**
     * Set when the user is created from auth data; cleared once the user is saved as the current user.
     */
    boolean authenticatedFlag = false;
    /**
     * Null until the server reports the flag in mergeFromServer.
     */
    private Boolean emailVerified;
    private Boolean phoneVerified;

    private static LifecycleListener lifecycleListener;

    /**
     * Keys that isKeyMutable rejects, so callers cannot set them as ordinary fields.
     */
    static final List<String> protectedKeys = new ArrayList<String>(Arrays.asList(
            "sessionToken",
            "isNew",
            "password",
            "emailVerified",
            "installationIds"));

    /**
     * Constructs a new MLUser with no data in it.
     */
    public MLUser() {
        // A new user is not loaded until it becomes the current user or is read from disk, so
        // restoreAuthData ignores it until then.
        super();
        authData = new JSONObject();
        loaded = false;
        authDataKeys = new HashSet<>();
        // The view wraps this exact set instance, so it shows later additions and removals but
        // would detach if authDataKeys were reassigned.
        authDataKeysView = Collections.unmodifiableSet(authDataKeys);
    }

    /**
     * Only one listener is kept; a new registration replaces the old one, and saveCurrentUser
     * calls its onUpdate.
     */
    public static void registerLifecycleListener(LifecycleListener listener) {
        synchronized (currentUserLock) {
            lifecycleListener = listener;
        }
    }

    /**
     * @return The {@code objectId} of the current {@code MLUser}.
     */
    public static String getCurrentObjectId() {
        MLUser user;
        // getCurrentUser may load from disk while this lock is held; this works because the same
        // thread takes currentUserLock again inside, and Java monitors are reentrant.
        synchronized (MLUser.currentUserLock) {
            user = getCurrentUser();
        }

        if (user == null) {
            return null;
        }
        return user.getObjectId();
    }

    /**
     * Creates a user with a given authType and authData and makes it the current user. It is used by social logins.
     */
    static <T extends MLUser> MLUser createWithAuthData(Class<T> subclass, String authType, JSONObject authData) {
        // Create
        MLUser user;
        // A null subclass falls back to plain MLUser.
        if (subclass == null) {
            user = MLObject.create(MLUser.class);
        } else {
            user = MLObject.create(subclass);
        }
        synchronized (user.authLock) {
            // Marking the user loaded lets restoreAuthData act on it when providers register
            // later.
            user.loaded = true;
            user.authenticatedFlag = true; // assume that since we are logging in with authData, we are authenticated
            try {
                user.authData.put(authType, authData);
                user.authDataKeys.add(authType);
            } catch (JSONException jsonError) {
                throw MLExceptionHandler.encodeJsonError("authData", jsonError);
            }
        }

        // The user becomes current without being written to disk; resetting currentUserLoaded
        // means that once currentUser is null again, the next getCurrentUser reads the disk.
        synchronized (MLUser.currentUserLock) {
            // "Become"
            MLUser.currentUser = user;
            MLUser.currentUserLoaded = false;
        }

        return user;
    }

    /**
     * Gets the currently logged in MLUser with a known session.
     *
     * @return The currently logged in MLUser, or null if there is none.
     */
    public static <T extends MLUser> MLUser getCurrentUser(Class<T> subclass) {
        DalvoMex.checkContextInitialized();

        final MLUser user;
        final boolean hasLoadedAnyUser;
        // Both values are copied under the lock so the checks below see one consistent pair.
        synchronized (currentUserLock) {
            user = currentUser;
            hasLoadedAnyUser = currentUserLoaded;
        }

        if (user != null) {
            return user;
        }
        // The disk was already tried, so the in-memory value is returned as is, which is null
        // unless anonymous handling or another thread set it.
        if (hasLoadedAnyUser) {
            if (isAnonymousEnabled()) {
                MLAnonymousUtils.registerSubclass(subclass);
            }
            return currentUser;
        }

        // First call only. For example, with no file present, diskCurrentUser is null and
        // currentUserLoaded becomes true; with anonymous auth off the call returns null, and the
        // next call skips the disk.
        MLUser diskCurrentUser = (MLUser) loadFromDisk("currentUser");
        synchronized (currentUserLock) {
            currentUser = diskCurrentUser;
            currentUserLoaded = true;
        }
        if (diskCurrentUser != null) {
            synchronized (diskCurrentUser.authLock) {
                // A user restored from disk counts as loaded, so restoreAuthData works on it.
                diskCurrentUser.loaded = true;
            }
            return diskCurrentUser;
        } else if (isAnonymousEnabled()) {
            MLAnonymousUtils.registerSubclass(subclass);
            return currentUser;
        }
        return null;
    }

    public static MLUser getCurrentUser() {
        return getCurrentUser(MLUser.class);
    }

    /**
     * Returns the session token of the current user, or null if there is no current user.
     */
    static String getCurrentSessionToken() {
        MLUser current = getCurrentUser();
        return current != null ? current.getSessionToken() : null;
    }

    private static final Map<String, AuthenticationProvider> authProviders = new HashMap<>();

    static void registerAuthProvider(AuthenticationProvider provider) {
        // Providers are keyed by auth type, so registering a second provider of the same type
        // replaces the first.
        authProviders.put(provider.getAuthType(), provider);

        // The existing current user gets its stored data for this type restored; this call may
        // itself trigger the first disk load.
        MLUser currentUser = getCurrentUser();
        if (currentUser != null) {
            currentUser.restoreAuthData(provider.getAuthType());
        }
    }

    static Map<String, AuthenticationProvider> getAuthProviders() {
        // Callers get a read-only view of the live map, not a copy.
        return Collections.unmodifiableMap(authProviders);
    }

    /**
     * Logs out the currently logged in user.
     */
    public static void logOut() {
        DalvoMex.checkContextInitialized();

        MLUser currentUser;
        synchronized (currentUserLock) {
            currentUser = MLUser.currentUser;
        }
        // Providers are deauthorized before the reference is dropped, while authData is still
        // intact.
        if (currentUser != null) {
            currentUser.clearAuthState();
        }
        synchronized (currentUserLock) {
            MLUser.currentUser = null;
        }

        // Removing the disk copy keeps a later first-time load from bringing the user back;
        // currentUserLoaded is left unchanged.
        FileHandles.absolute(DalvoMex.getDataDirHandle(), "currentUser").delete();
    }

    private void clearAuthState() {
        synchronized (authLock) {
            // Only types that are both linked and registered reach a provider; authData itself is
            // kept.
            for (String authType : getAuthDataKeys()) {
                deauthorizeAuthType(authType);
            }
            loaded = false;
            isNewUser = false;
            sessionToken = null;
        }
        // Sends a timeline event through MLAnalytics.
        trackLogOut(true);
    }

    static boolean isAnonymousEnabled() {
        return anonymousAuthEnabled;
    }

    /**
     * Constructs a {@link MLQuery} for MLUsers.
     *
     * @return A MLQuery object.
     */
    public static MLQuery<MLUser> getQuery() {
        return MLQuery.getQuery(MLUser.class);
    }

    /**
     * Sets the current user to null and removes it from memory.
     */
    public static void clearCurrentUserFromMemory() {
        synchronized (currentUserLock) {
            currentUser = null;
            currentUserLoaded = false;
        }
    }

    /**
     * Store the current user to disk, replaces old user.
     */
    void saveCurrentUser() {
        synchronized (currentUserLock) {
            // Cleared before the checks, so the flag is reset even when the transient check
            // throws.
            authDataDirty = false;
            if (isTransient()) {
                throw new IllegalStateException(
                        "Cannot save a MLUser until it has been signed up. Call signUp first.");
            }
            // Logging in with an anonymous user should not replace a non-anonymous currentUser.
            if (!MLAnonymousUtils.isLinked(this) || currentUser == null || MLAnonymousUtils.isLinked(currentUser)) {
                // The replaced user has its providers deauthorized so the two users' provider
                // sessions do not overlap.
                if (currentUser != null && currentUser != this) {
                    // Clear in-memory authData
                    currentUser.clearAuthState();
                }
                currentUser = this;
                loaded = true;
                // Once the user is saved as current, isAuthenticated relies on the session token
                // and objectId instead of this flag.
                authenticatedFlag = false;
                if (lifecycleListener != null) {
                    lifecycleListener.onUpdate();
                }
                super.saveToDisk("currentUser");
            }
        }
    }

    private void deauthorizeAuthType(String authType) {
        synchronized (authLock) {
            // Both conditions are needed: the provider must be registered and this user must be
            // linked to that type.
            if (authProviders.containsKey(authType) && authDataKeys.contains(authType)) {
                deauthorizeProvider(authProviders.get(authType));
            }
        }
    }

    private void deauthorizeProvider(AuthenticationProvider provider) {
        provider.deauthorize();
    }

    /**
     * Whether the MLUser is authenticated: either created from auth data, or it has a session token and an objectId
     * while a current user exists.
     */
    public boolean isAuthenticated() {
        // The current user is fetched before authLock is taken. Any user with a session token and
        // objectId passes while some current user exists.
        MLUser current = getCurrentUser();
        synchronized (authLock) {
            return hasAuthenticatedFlag() || (sessionToken != null && current != null && getObjectId() != null);
        }
    }

    boolean hasAuthenticatedFlag() {
        synchronized (authLock) {
            return authenticatedFlag;
        }
    }

    @Override
    public void delete(String key) {
        // The username can never be removed; MLExceptionHandler supplies the exception.
        if ("username".equals(key)) {
            throw MLExceptionHandler.removeUserName();
        }
        super.delete(key);
    }

    @Override
    public void put(String key, Object value) {
        synchronized (authLock) {
            // Setting a username turns an anonymous user into a regular one by unlinking the
            // anonymous auth data.
            if ("username".equals(key)) {
                unlinkAnonymous();
            }
            // The password is kept in its own field and marks authData dirty, then is also stored
            // through super.put. A non-String value throws ClassCastException.
            if ("password".equals(key)) {
                setPassword((String) value);
            }
            super.put(key, value);
        }
    }

    public JSONObject getAnonymousData() {
        // Returns null when there is no anonymous entry or it holds JSONObject.NULL, because
        // optJSONObject returns a value only for a JSONObject.
        return authData.optJSONObject("anonymous");
    }

    void setAuthData(String key, JSONObject value) {
        // Linking any provider first drops anonymous status; when key is "anonymous", the entry is
        // removed and then added back.
        unlinkAnonymous();
        authDataKeys.add(key);
        try {
            authData.put(key, value);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("authData", e);
        }
        this.authDataDirty = true;
    }

    void removeAuthData(String key) {
        synchronized (authLock) {
            authDataKeys.remove(key);
            try {
                // An empty object is stored instead of deleting the key, so the next encodeForSave
                // still sends this type with an empty value.
                authData.put(key, new JSONObject());
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("authData", e);
            }
            this.authDataDirty = true;
        }
    }

    void restoreAuthData(String authType) {
        synchronized (authLock) {
            // Users that are not loaded, such as fresh or logged-out ones, are skipped.
            if (!isLoaded()) {
                return;
            }

            // Only take action if we have the provider.
            if (!authProviders.containsKey(authType)) {
                return;
            }

            AuthenticationProvider provider = authProviders.get(authType);
            // If the provider rejects the stored data, or there is none and optJSONObject returns
            // null, the type is removed from this user.
            if (!provider.restoreAuthentication(authData.optJSONObject(provider.getAuthType()))) {
                removeAuthData(authType);
            }
        }
    }

    void unlinkAnonymous() {
        synchronized (authLock) {
            if (MLAnonymousUtils.isLinked(this)) {
                authDataKeys.remove("anonymous");
                try {
                    // A saved user keeps the key as JSONObject.NULL so the save tells the server
                    // to unlink it, and encodeForSave then includes the password; an unsaved user
                    // simply drops the key.
                    if (null != getObjectId()) {
                        authData.put("anonymous", JSONObject.NULL);
                    } else {
                        authData.remove("anonymous");
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                authDataDirty = true;
            }
        }
    }

    void restoreAnonymousData(JSONObject json) {
        synchronized (authLock) {
            // A null argument is ignored; restored data does not mark the user dirty.
            if (json != null) {
                authDataKeys.add("anonymous");
                try {
                    authData.put("anonymous", json);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public Set<String> getAuthDataKeys() {
        synchronized (authLock) {
            // Returns the live unmodifiable view, so callers see later changes; iterating it while
            // the set changes is not guarded.
            return authDataKeysView;
        }
    }

    @Override
    JSONObject encodeForDisk(JsonNode json) {
        synchronized (authLock) {
            // Adds the fields that mergeFromServer removes from the ordinary data, so a disk
            // reload restores them.
            JSONObject result = super.encodeForDisk(json);

            try {
                // A null or empty token is left out.
                if (!TextUtils.isEmpty(this.sessionToken)) {
                    result.put("sessionToken", this.sessionToken);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("sessionToken", e);
            }
            try {
                if (this.emailVerified != null) {
                    result.put("emailVerified", this.emailVerified);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("emailVerified", e);
            }
            try {
                if (this.phoneVerified != null) {
                    result.put("mobilePhoneVerified", this.phoneVerified);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("mobilePhoneVerified", e);
            }

            try {
                // An empty authData is not written.
                if (authData.length() > 0) {
                    result.put("authData", this.authData);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("authData", e);
            }
            return result;
        }
    }

    @Override
    public JSONObject encodeForSave(Map<String, Codec> objectsMap, JsonNode map) {
        JSONObject result = super.encodeForSave(objectsMap, map);
        try {
            // Every entry is sent, including NULL and empty ones, which tell the server to unlink
            // or clear that type.
            if (authData.length() > 0) {
                result.put("authData", this.authData);
            }
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("authData", e);
        }

        // An unlinked anonymous user sends its password along with the save.
        if (this.authData.has("anonymous")) {
            try {
                // Example: an anonymous user that saved before sets a username and password, so
                // authData holds {"anonymous": null} and password is non-null; the save then
                // carries both authData and password.
                if (this.authData.get("anonymous").equals(JSONObject.NULL) && password != null) {
                    result.put("password", password);
                }
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("authData", e);
            }
        }

        return result;
    }

    @Override
    void mergeFromServer(JSONObject json, ResponseConverter decoder, boolean completeData) {
        // Each login field is removed from the caller's json before super.mergeFromServer runs, so
        // it is not also stored as an ordinary field; the caller's object is changed.
        if (json.has("sessionToken")) {
            try {
                sessionToken = json.getString("sessionToken");
                json.remove("sessionToken");
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }

        if (json.has("authData")) {
            try {
                JSONObject authData = json.getJSONObject("authData");
                Iterator<String> authTypes = authData.keys();
                while (authTypes.hasNext()) {
                    String authType = authTypes.next();
                    // Each returned type is copied, including null values, which stay in authData
                    // but are not added to authDataKeys. Types missing from the response are kept.
                    this.authData.put(authType, authData.get(authType));

                    if (!authData.isNull(authType)) {
                        authDataKeys.add(authType);
                    }
                }
                json.remove("authData");
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }

        if (json.has("isNew")) {
            try {
                isNewUser = json.getBoolean("isNew");
                json.remove("isNew");
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }

        if (json.has("emailVerified")) {
            try {
                emailVerified = json.getBoolean("emailVerified");
                json.remove("emailVerified");
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }

        if (json.has("mobilePhoneVerified")) {
            try {
                phoneVerified = json.getBoolean("mobilePhoneVerified");
                json.remove("mobilePhoneVerified");
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }

        super.mergeFromServer(json, decoder, completeData);
    }

    /**
     * Whether the user was newly created, as reported by the server or set after signing up.
     */
    public boolean isNew() {
        synchronized (authLock) {
            return isNewUser;
        }
    }

    /**
     * The merged field takes precedence, with the stored data field as a fallback.
     */
    public Boolean isEmailVerified() {
        // Returns null when the server has not reported the flag.
        if (this.emailVerified != null) {
            return this.emailVerified;
        }
        Object isVerified = this.get("emailVerified");
        if (isVerified instanceof Boolean) {
            return (Boolean) isVerified;
        }
        return null;
    }

    public Boolean isPhoneVerified() {
        // Same lookup as isEmailVerified, using the mobilePhoneVerified key.
        if (this.phoneVerified != null) {
            return this.phoneVerified;
        }
        Object isVerified = this.get("mobilePhoneVerified");
        if (isVerified instanceof Boolean) {
            return (Boolean) isVerified;
        }
        return null;
    }

    boolean isLoaded() {
        synchronized (authLock) {
            return loaded;
        }
    }

    public String getUserName() {
        return this.getString("username");
    }

    public void setUserName(String username) {
        this.put("username", username);
    }

    public void setPassword(String password) {
        synchronized (authLock) {
            this.password = password;
            authDataDirty = true;
        }
    }

    public String getPassword() {
        return this.password;
    }

    @Override
    boolean hasChanges(boolean includeNetworkRequest) {
        // A user with only a new password or auth change still counts as changed and gets saved.
        return authDataDirty || super.hasChanges(includeNetworkRequest);
    }

    public String getEmail() {
        return this.getString("email");
    }

    public void setEmail(String email) {
        this.put("email", email);
    }

    public String getSessionToken() {
        synchronized (authLock) {
            return this.sessionToken;
        }
    }

    public void setSessionToken(String sessionToken) {
        // Written without authLock, unlike getSessionToken.
        this.sessionToken = sessionToken;
    }

    @Override
    public void validateSave() {
        // Both values are computed before authLock is taken, since each may call getCurrentUser.
        MLUser current = MLUser.getCurrentUser();
        boolean authenticated = isAuthenticated();
        synchronized (authLock) {
            // A user with neither an objectId nor the auth-data flag has never been signed up.
            if (!hasAuthenticatedFlag() && null == getObjectId()) {
                throw new IllegalStateException("Cannot save a MLUser until it has been signed up. Call signUp first.");
            }
            // A dirty user without the flag is rejected only when it is not authenticated and its
            // objectId differs from the current user's.
            if (!hasAuthenticatedFlag() && !authenticated && this.isDirty() && !this.getObjectId().equals(
                    current.getObjectId())) {
                throw new IllegalStateException("Cannot save a MLUser that is not authenticated.");
            }
        }
    }

    private void removeNullAuthData() {
        synchronized (authLock) {
            Iterator<String> authTypes = authData.keys();
            while (authTypes.hasNext()) {
                String authType = authTypes.next();
                // Only entries holding JSON null are pruned; empty objects from removeAuthData
                // stay.
                if (authData.isNull(authType)) {
                    authTypes.remove();
                    authDataKeys.remove(authType);

                    if (authProviders.containsKey(authType)) {
                        // A registered provider is told its authentication is gone by passing
                        // null.
                        authProviders.get(authType).restoreAuthentication(null);
                    }
                }
            }
        }
    }

    // Prunes authData of keys with null values after decoding a server result
    // and saves the MLUser as the current user.
    @Override
    void mergeAfterSave(JSONObject toMerge, Map<String, Codec> decoderMap) {
        super.mergeAfterSave(toMerge, decoderMap);
        // Pruning runs after the server result is merged so that nulls the server returned are
        // removed before the user is written to disk.
        removeNullAuthData();
        saveCurrentUser();
    }

    public void handleSignUpResult(JSONObject result, Map<String, Codec> decoderMap) {
        // mergeAfterSave already makes this user current; isNewUser is set only after that, so the
        // disk copy written there does not include it.
        mergeAfterSave(result, decoderMap);
        isNewUser = true;
        MLAnalytics.sendTimeLineEvent(0);
    }

    public MLUser fromJsonObject(JSONObject result, Map<String, Codec> decoderMap) {
        // A new user is built from the result rather than updating this one, and that new user
        // becomes current.
        MLUser user = (MLUser) MLObject.createFromJSON(result, "_User", true);
        user.saveCurrentUser();
        MLAnalytics.sendTimeLineEvent(1);
        return user;
    }

    void trackLogOut(boolean success) {
        // The success argument is not used; the same timeline event is sent each time.
        MLAnalytics.sendTimeLineEvent(2);
    }

    @Override
    public void validateDelete() {
        // Authentication is checked before authLock, and then the base checks run; only a dirty,
        // unauthenticated user is rejected here.
        boolean authenticated = isAuthenticated();
        synchronized (authLock) {
            super.validateDelete();
            if (!authenticated && this.isDirty()) {
                throw new IllegalArgumentException("Cannot delete a MLUser that is not authenticated.");
            }
        }
    }

    @Override
    boolean isKeyMutable(String key) {
        // A key must pass the base rule and not be in protectedKeys.
        return super.isKeyMutable(key) && !protectedKeys.contains(key);
    }


}
