/*
 * Lists the hooks a user class must supply for storing credentials and for applying the server's
 * sign-up, login and logout answers.
 */
package com.dalvomex;

import java.util.Map;

import org.json.JSONObject;

/**
 * Shared base of MLUser and MLPassport, so that the sign-up, login and logout tasks (TaskSignUp,
 * TaskLogIn, TaskLogOut) can handle both. The password and the session token are kept by the
 * subclasses in fields, not as ordinary object data.
 */
public abstract class AbstractUser extends MLObject {

    public abstract void setPassword(String password);

    /**
     * Package-private, unlike setPassword, so only code inside com.dalvomex can read the password
     * back.
     */
    abstract String getPassword();

    /**
     * Also package-private, so code outside com.dalvomex can't set the session token.
     */
    abstract void setSessionToken(String sessionToken);

    /**
     * Merges the sign-up response into this user.
     */
    abstract void handleSignUpResult(JSONObject json, Map<String, FieldOperation> operations);

    /**
     * Builds the logged-in user from the login response and returns it; the callback receives it.
     */
    abstract AbstractUser handleLoginResult(JSONObject json, Map<String, FieldOperation> operations);

    abstract void handleLogOutResult(boolean successed);
}
