/*
 * Models a shared account whose username and email are kept as ordinary object fields, while the
 * password and the session token live only in instance fields. Server responses pass through
 * mergeFromServer, which takes the token out before the parent merge, and isAuthenticated reports
 * whether a token is held. Sign-up merges its response into this instance, login returns a fresh
 * passport built from its response, and a successful logout clears the token.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account shared across apps, handled by MLPassportManager. Modelled on MLUser without auth
 * data or anonymous handling: username and email are ordinary fields; the password and the session
 * token are kept in fields and never stored as object data. The class name is not named by any
 * caller; "_Passport" is used (the passport has its own REST paths, passport/...).
 */
@MLClassName("_Passport")
public class MLPassport extends AbstractUser {
    private static final String KEY_SESSION_TOKEN = "sessionToken";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_USER_NAME = "username";

    /**
     * Held only in this field and never put into the field map; set through setPassword before
     * sign-up or login.
     */
    private String password;
    /**
     * Null until a server response carries "sessionToken" and again after a successful logout;
     * isAuthenticated reads only this.
     */
    private String sessionToken;

    public MLPassport() {
    }

    public String getUserName() {
        return getString(KEY_USER_NAME);
    }

    public void setUserName(String username) {
        put(KEY_USER_NAME, username);
    }

    public String getEmail() {
        return getString(KEY_EMAIL);
    }

    public void setEmail(String email) {
        put(KEY_EMAIL, email);
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    String getPassword() {
        return this.password;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    @Override
    void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * A passport is authenticated once it holds a session token (after sign-up or login).
     */
    public boolean isAuthenticated() {
        return this.sessionToken != null;
    }

    /**
     * The session token is taken into its field and removed from the passed object before the
     * parent merge, so it never lands in the ordinary field data.
     */
    @Override
    void mergeFromServer(JSONObject object, MLDecoder decoder, boolean completeData) {
        // A response without the key leaves any token already held in place, so a later fetch does
        // not log the passport out.
        if (object.has(KEY_SESSION_TOKEN)) {
            try {
                this.sessionToken = object.getString(KEY_SESSION_TOKEN);
                // The key is removed from the caller's own JSONObject, so that object no longer
                // holds the token once this method returns.
                object.remove(KEY_SESSION_TOKEN);
            } catch (JSONException e) {
                throw MLExceptionHandler.parseJsonError(e);
            }
        }
        super.mergeFromServer(object, decoder, completeData);
    }

    @Override
    void handleSignUpResult(JSONObject json, Map<String, FieldOperation> operations) {
        // The sign-up response is merged into this same instance through the save-result path, so
        // the token it carries lands in this passport.
        handleSaveResult(json, operations);
    }

    /**
     * A new passport is built from the response; this instance is not changed.
     */
    @Override
    AbstractUser handleLoginResult(JSONObject json, Map<String, FieldOperation> operations) {
        // The operations map is not used; the new instance starts empty and takes every field, and
        // the token, from the response.
        MLPassport passport = new MLPassport();
        passport.handleFetchResult(json);
        return passport;
    }

    /**
     * A successful logout drops the session token.
     */
    @Override
    void handleLogOutResult(boolean successed) {
        // A failed logout keeps the token, so isAuthenticated still returns true.
        if (successed) {
            this.sessionToken = null;
        }
    }
}
