/*
 * Builds the requests for passport accounts: sign-up, login, profile fetches, earning and
 * consuming coins, logout, linking and unlinking an app user, and saving. Sign-up and login need
 * no session; they send the current installation id in the body under unsigned default headers.
 * The other methods reject an unauthenticated passport, or a user with an empty session token, and
 * then sign the headers with that token. constructSave passes its work to DataCommandCreator
 * instead of building a request itself. Sign-up and save call startSave or beforeSave on the
 * passport while the command is being built.
 */
package com.dalvomex;

import android.text.TextUtils;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONDelegate;
import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method checks its preconditions, then builds an MLRequest against DalvoMex.restApiUrl and
 * pairs it with the task that handles the response. Nothing is sent here.
 */
class PassportCommandCreator {
    
    /**
     * Username, password and email must be non-null. The operation map returned by startSave both
     * encodes the body and goes to TaskSignUp, so request and task work from the same set of
     * changes.
     */
    public static Command constructSignUp(MLPassport passport, SignUpCallback doneCallback) {
        Validator.assertNotNull(passport, "Passport");
        Validator.assertNotNull(passport.getUserName(), "Username");
        Validator.assertNotNull(passport.getPassword(), "Password");
        Validator.assertNotNull(passport.getEmail(), "Email");

        String url = String.format("%s/passport/register", DalvoMex.restApiUrl);
        int method = MLRequest.POST;

        Map<String, FieldOperation> operationMap = passport.startSave();
        JSONObject requestBody = passport.toJSONObjectForSaving(
                operationMap, PointerEncodingStrategy.getInstance());
        // Add password
        try {
            // put replaces any password value the encoded operations produced, so the body carries
            // the passport's current password either way.
            requestBody.put("password", passport.getPassword());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("password", e);
        }
        // Add installationId
        try {
            // Sign-up, login and link each add the current installation id under installId.
            requestBody.put("installId", MLInstallation.getCurrentInstallationId());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("installationIds", e);
        }
        // The default headers go unsigned because no session exists before sign-up.
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(requestBody))
                .headers(MLHeaders.defaultHeaders(false))
                .create();

        return new Command(request, new TaskSignUp(
                passport, operationMap, doneCallback));
    }

    /**
     * The body keys are loginid, password and installId. TaskLogIn receives a fresh MLPassport,
     * not one supplied by the caller.
     */
    public static <T extends MLPassport> Command constructLogin(
            String loginId, String password, LogInCallback<T> doneCallback) {
        Validator.assertNotNull(loginId, "LoginId");
        Validator.assertNotNull(password, "Password");

        String url = String.format("%s/passport/login", DalvoMex.restApiUrl);
        int method = MLRequest.POST;

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("loginid", loginId);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("loginId", e);
        }
        try {
            requestBody.put("password", password);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("password", e);
        }
        try {
            requestBody.put("installId", MLInstallation.getCurrentInstallationId());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("installationIds", e);
        }

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(requestBody))
                .headers(MLHeaders.defaultHeaders(false))
                .create();

        MLPassport passport = new MLPassport();
        return new Command(request, new TaskLogIn<T>(passport, null, doneCallback));
    }

    /**
     * The response is fetched into the passport given, which must already be authenticated so that
     * its session token can sign the request.
     */
    public static <T extends MLPassport> Command constructGetInfo(
            T passport, GetCallback<T> getCallback) {
        Validator.assertNotNull(passport, "Passport");
        if (!passport.isAuthenticated()) {
            throw MLExceptionHandler.notAuthenticated();
        }

        String url = String.format("%s/passport/getUserInfo", DalvoMex.restApiUrl);
        int method = MLRequest.GET;

        Map<String, String> headers = MLHeaders.defaultHeaders(false);
        String sessionToken = passport.getSessionToken();
        MLHeaders.signSessionToken(headers, sessionToken);

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .headers(headers)
                .create();

        return new Command(request, new TaskFetch(passport, getCallback));
    }

    /**
     * The passport only supplies the session token; the result is fetched into a new MLUser, not
     * into the passport.
     */
    public static <T extends MLUser> Command constructGetUserInfo(
            MLPassport passport, GetCallback<T> getCallback) {
        Validator.assertNotNull(passport, "Passport");
        if (!passport.isAuthenticated()) {
            throw MLExceptionHandler.notAuthenticated();
        }

        String url = String.format("%s/passport/getAppUserInfo", DalvoMex.restApiUrl);
        int method = MLRequest.GET;

        Map<String, String> headers = MLHeaders.defaultHeaders(false);
        String sessionToken = passport.getSessionToken();
        MLHeaders.signSessionToken(headers, sessionToken);

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .headers(headers)
                .create();

        MLUser user = new MLUser();
        return new Command(request, new TaskFetch(user, getCallback));
    }

    /**
     * Checks run in order: non-empty object id, authenticated, then a strictly positive coin.
     * Example: coin 0 throws "Coin can not be zero.", coin -5 throws the negative-number message,
     * and coin 10 sends a body with coin set to 10. constructConsumeCoin repeats the same checks
     * and body with a different path and task.
     */
    public static Command constructEarnCoin(MLPassport passport, int coin, EarnCoinCallback callback) {
        Validator.assertNotNull(passport, "Passport");
        if (TextUtils.isEmpty(passport.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }
        if (!passport.isAuthenticated()) {
            throw MLExceptionHandler.notAuthenticated();
        }
        if (coin == 0) {
            throw new IllegalArgumentException("Coin can not be zero.");
        } else if (coin < 0) {
            throw new IllegalArgumentException("Coin can not be negative number.");
        }

        String uri = String.format("%s/passport/earnAppCoin", DalvoMex.restApiUrl);
        int method = MLRequest.POST;

        JSONObject param = new JSONDelegate()
                .putAlways("coin", coin)
                .build();

        Map<String, String> headers = MLHeaders.defaultHeaders(false);
        String sessionToken = passport.getSessionToken();
        MLHeaders.signSessionToken(headers, sessionToken);

        MLRequest request = new MLRequest.Builder()
                .url(uri)
                .method(method)
                .body(MLRequest.Body.from(param))
                .headers(headers)
                .create();

        return new Command(request, new TaskRechargeCoin(callback));
    }

    public static Command constructConsumeCoin(MLPassport passport, int coin,
                                               ConsumeCoinCallback callback) {
        Validator.assertNotNull(passport, "Passport");
        if (TextUtils.isEmpty(passport.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }
        if (!passport.isAuthenticated()) {
            throw MLExceptionHandler.notAuthenticated();
        }
        if (coin == 0) {
            throw new IllegalArgumentException("Coin can not be zero.");
        } else if (coin < 0) {
            throw new IllegalArgumentException("Coin can not be negative number.");
        }

        String uri = String.format("%s/passport/consumeAppCoin", DalvoMex.restApiUrl);
        int method = MLRequest.POST;

        JSONObject param = new JSONDelegate()
                .putAlways("coin", coin)
                .build();

        Map<String, String> headers = MLHeaders.defaultHeaders(false);
        String sessionToken = passport.getSessionToken();
        MLHeaders.signSessionToken(headers, sessionToken);

        MLRequest request = new MLRequest.Builder()
                .url(uri)
                .method(method)
                .body(MLRequest.Body.from(param))
                .headers(headers)
                .create();

        return new Command(request, new TaskConsumeCoin(callback));
    }

    /**
     * Logout is a GET with no body, signed with the passport's session token; TaskLogOut receives
     * the passport.
     */
    public static Command constructLogout(MLPassport passport, LogOutCallback doneCallback) {
        Validator.assertNotNull(passport, "Passport");
        if (!passport.isAuthenticated()) {
            throw MLExceptionHandler.notAuthenticated();
        }

        String uri = String.format("%s/passport/logout", DalvoMex.restApiUrl);
        int method = MLRequest.GET;

        Map<String, String> headers = MLHeaders.defaultHeaders(false);
        String sessionToken = passport.getSessionToken();
        MLHeaders.signSessionToken(headers, sessionToken);

        MLRequest request = new MLRequest.Builder()
                .url(uri)
                .method(method)
                .headers(headers)
                .create();

        return new Command(request, new TaskLogOut(passport, doneCallback));
    }

    /**
     * Authentication here means a non-empty session token on the MLUser, not isAuthenticated on a
     * passport. That user token signs the request, while the body carries the same loginid,
     * password and installId as login.
     */
    public static Command constructLinkUser(String loginId, String password,
                                            MLUser user, SaveCallback doneCallback) {
        Validator.assertNotNull(loginId, "LoginId");
        Validator.assertNotNull(password, "Password");
        Validator.assertNotNull(user, "User");
        if (TextUtils.isEmpty(user.getSessionToken())) {
            throw MLExceptionHandler.notAuthenticated();
        }

        String uri = String.format("%s/passport/appUser/linkInBackground", DalvoMex.restApiUrl);
        int method = MLRequest.POST;

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("loginid", loginId);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("loginId", e);
        }
        try {
            requestBody.put("password", password);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("password", e);
        }
        try {
            requestBody.put("installId", MLInstallation.getCurrentInstallationId());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("installationIds", e);
        }

        Map<String, String> headers = MLHeaders.defaultHeaders(false);
        String sessionToken = user.getSessionToken();
        MLHeaders.signSessionToken(headers, sessionToken);

        MLRequest request = new MLRequest.Builder()
                .url(uri)
                .method(method)
                .body(MLRequest.Body.from(requestBody))
                .headers(headers)
                .create();

        return new Command(request, new TaskLink(doneCallback));
    }

    /**
     * A POST with no body; only the user's session token is sent, in the headers.
     */
    public static Command constructUnLinkUser(MLUser user, SaveCallback doneCallback) {
        Validator.assertNotNull(user, "User");
        if (TextUtils.isEmpty(user.getSessionToken())) {
            throw MLExceptionHandler.notAuthenticated();
        }

        String uri = String.format("%s/passport/appUser/unlinkInBackground", DalvoMex.restApiUrl);
        int method = MLRequest.POST;

        Map<String, String> headers = MLHeaders.defaultHeaders(false);
        String sessionToken = user.getSessionToken();
        MLHeaders.signSessionToken(headers, sessionToken);

        MLRequest request = new MLRequest.Builder()
                .url(uri)
                .method(method)
                .headers(headers)
                .create();

        return new Command(request, new TaskUnLink(doneCallback));
    }

    /**
     * beforeSave runs before the dirty check, so any change it makes is counted. A clean passport
     * gets Command.idle with the callback and no request, and validateSave runs only when there
     * are changes. The relative path passport/<objectId> and the session token go to
     * DataCommandCreator.internalConstructSave, which returns the command.
     */
    public static Command constructSave(MLPassport passport, final SaveCallback doneCallback) {
        Validator.assertNotNull(passport, "passport");
        if (!passport.isAuthenticated()) {
            throw MLExceptionHandler.notAuthenticated();
        }
        passport.beforeSave();
        if (!passport.isDirty()) {
            return Command.idle(doneCallback, null, null);
        }
        passport.validateSave();
        return DataCommandCreator.
                internalConstructSave(
                        String.format("passport/%s", passport.getObjectId()),
                        passport.getSessionToken(),
                        passport,
                        doneCallback);
    }
}
