/*
 * Builds an unexecuted RequestTask2 for each user-account operation: log in, sign up, session
 * login, password reset, email verification, password check, username validation, password change,
 * delete and save. Every method checks its arguments, forms a URL from DalvoMex.apiBaseUrl, builds
 * a JSON body and headers into an MLRequest, and pairs it with a result handler that receives the
 * user or callback. signUp may instead hand off to saveUser, which delegates to ObjectSaveRequest.
 * Sign-up reads and changes shared user state under the user's authLock and may merge into the
 * current user.
 */
package unnamed;

import android.text.TextUtils;

import com.dalvomex.ChangePasswordCallback;
import com.dalvomex.CheckPasswordCallback;
import com.dalvomex.DeleteCallback;
import com.dalvomex.LogInCallback;
import com.dalvomex.MLAnonymousUtils;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLRequest;
import com.dalvomex.MLUser;
import com.dalvomex.DalvoMex;
import com.dalvomex.RequestEmailVerifyCallback;
import com.dalvomex.RequestPasswordResetCallback;
import com.dalvomex.SaveCallback;
import com.dalvomex.SignUpCallback;
import com.dalvomex.ValidateUsernameCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRequests {

    /**
     * Username and password are required only when the user has no linked providers. In that case
     * credentials are sent to "login". Otherwise the encoded auth data is sent to "users".
     */
    public static <T extends MLUser> RequestTask2 logIn(T user, LogInCallback callback) {
        Validator.assertNotNull(user, "User");

        if (user.getLinkedProviders().isEmpty()) {
            Validator.assertNotNull(user.getUserName(), "Username");
            Validator.assertNotNull(user.getPassword(), "Password");
        }

        String endPoint = "login";
        String path;
        JSONObject credentials = null;
        if (user.getLinkedProviders().isEmpty()) {
            // The credentials go in the body of a POST, never into the URL.
            String installationId = MLInstallation.getCurrentInstallationId();
            credentials = new JSONBuilder().putAlways("username", user.getUserName())
                    .putAlways("password", user.getPassword())
                    .putAlways("installationId", installationId).build();
            path = endPoint;
        } else {
            path = "users";
        }

        String url = String.format("%s/%s", DalvoMex.apiBaseUrl, path);
        int method = 1;

        // The pending fields are captured before encoding and passed to LogInResultHandler along
        // with the user and callback.
        Map<String, Object> originPendingFields = user.getPendingFields();
        JSONObject parameters = user.encodeWithAuthData(originPendingFields, AssociationEncoder.getInstance2());

        // The encoded parameters are built and given installationIds on both paths. Only the
        // provider path sends them, because the body falls back to parameters when credentials is
        // null.
        JSONArray ids = new JSONArray();
        ids.put(MLInstallation.getCurrentInstallationId());
        try {
            parameters.put("installationIds", ids);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("installationIds", e);
        }

        MLRequest.Builder builder = new MLRequest.Builder()
                .url(url).method(method).headers(MLHeaders.defaultHeaders(false));
        builder.body(MLRequest.Body.from(credentials != null ? credentials : parameters));
        MLRequest request = builder.create();
        return new RequestTask2(request, new LogInResultHandler(user, originPendingFields, callback));
    }

    /**
     * Sign-up has three outcomes: save an existing user, merge into an anonymous current user, or
     * create a new user with a request to "users". The first two return saveUser's task and call
     * the callback with a null user.
     */
    public static <T extends MLUser> RequestTask2 signUp(final T user, final SignUpCallback callback) {
        Validator.assertNotNull(user, "User");
        Validator.assertNotNull(user.getUserName(), "Username");
        Validator.assertNotNull(user.getPassword(), "Password");

        synchronized (user.authLock) {
            // A user that already has an objectId continues only when its anonymous auth data
            // equals JSONObject.NULL. It is then saved rather than created.
            if (user.getObjectId() != null) {
                if (!JSONObject.NULL.equals(user.getAnonymousAuthData())) {
                    throw new IllegalArgumentException("Cannot sign up a user that"
                            + " has already signed up.");
                }

                return saveUser(user, new SaveCallback() {
                    @Override
                    public void done(MLException e) {
                        if (callback != null) {
                            callback.onSignUpComplete(null, e);
                        }
                    }
                });
            }

            // A user with no objectId may carry at most one pending change. Two or more throw
            // here.
            if (user.pendingChanges.size() > 1) {
                throw new IllegalArgumentException("Cannot sign up a user that has"
                        + " already signed up.");
            }

            // When the current user is linked anonymously, the new user's changes, username and
            // password are copied onto it. The current user is then saved, so sign-up upgrades
            // that record instead of creating another.
            MLUser curUser = MLUser.getCurrentUser();
            if (curUser != null && MLAnonymousUtils.isLinked(curUser)) {
                // Merge the new user's data into the anonymous current user.
                if (curUser == user) {
                    throw new IllegalArgumentException("Attempt to merge currentUser with itself.");
                }

                // Both users' auth state is reset before copying. The new user's session state is
                // cleared once its data has been moved.
                user.resetAuthState();

                final MLUser finalCurUser = curUser;
                curUser.resetAuthState();

                curUser.getUserName();
                curUser.getPassword();

                curUser.copyChangesFrom(user);

                curUser.setUserName(user.getUserName());
                curUser.setPassword(user.getPassword());

                user.clearSessionState();

                return saveUser(curUser, new SaveCallback() {
                    @Override
                    public void done(MLException e) {
                        // Only a successful save copies the merged current user back into the
                        // caller's object and stores it as the current user. On failure both are
                        // left as they were after the merge steps.
                        if (e == null) {
                            user.copyFrom(finalCurUser);
                            user.persistAsCurrentUser();
                        }

                        if (callback != null) {
                            callback.onSignUpComplete(null, e);
                        }
                    }
                });
            }
        }

        String path = String.format("%s/users", DalvoMex.apiBaseUrl);
        int method = 1;

        // A new user is sent its encoded pending fields plus the password and the current
        // installation id.
        Map<String, Object> originPendingFields = user.getPendingFields();
        JSONObject parameters = user.encodeWithAuthData(originPendingFields, AssociationEncoder.getInstance2());

        JSONArray ids = new JSONArray();
        ids.put(MLInstallation.getCurrentInstallationId());
        // The inner catch reports a password failure under the key "password". The outer catch
        // covers installationIds.
        try {
            try {
                parameters.put("password", user.getPassword());
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("password", e);
            }
            parameters.put("installationIds", ids);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("installationIds", e);
        }

        MLRequest request = new MLRequest.Builder()
                .url(path).method(method).body(MLRequest.Body.from(parameters))
                .headers(MLHeaders.defaultHeaders(false))
                .create();

        return new RequestTask2(request, new SignUpResultHandler(user, originPendingFields, callback));
    }

    /**
     * An empty or null token throws notAuthenticated before any request is built. The request to
     * "me" carries the token in its headers.
     */
    public static <T extends MLUser> RequestTask2 loginWithSession(String sessionToken, LogInCallback callback) {
        if (TextUtils.isEmpty(sessionToken)) {
            throw MLExceptionHandler.notAuthenticated();
        }

        String path = String.format("%s/me", DalvoMex.apiBaseUrl);
        int method = 0;

        Map<String, String> headers = MLHeaders.defaultHeaders(false);
        MLHeaders.putSessionToken(headers, sessionToken);

        MLRequest request = new MLRequest.Builder()
                .url(path).method(method).headers(headers)
                .create();

        // A fresh MLUser holding only the token is handed to LogInResultHandler with null pending
        // fields. The handler receives the server's reply for that user.
        MLUser user = new MLUser();
        user.setSessionToken(sessionToken);
        return new RequestTask2(request, new LogInResultHandler(user, null, callback));
    }

    /**
     * The body is just {"email": email}. The result goes through EmailRequestCallbackAdapter, the
     * same adapter requestEmailVerify uses.
     */
    public static <T extends MLUser> RequestTask2 requestPasswordReset(String email, RequestPasswordResetCallback callback) {
        Validator.assertNotNull(email, "Email");

        String path = String.format("%s/requestPasswordReset", DalvoMex.apiBaseUrl);
        int method = 1;

        JSONObject parameters = new JSONBuilder().putAlways("email", email).build();

        MLRequest request = new MLRequest.Builder()
                .url(path).method(method).body(MLRequest.Body.from(parameters))
                .headers(MLHeaders.defaultHeaders(false))
                .create();

        return new RequestTask2(request, new EmailRequestCallbackAdapter(callback));
    }

    public static RequestTask2 requestEmailVerify(String email, RequestEmailVerifyCallback callback) {
        Validator.assertNotNull(email, "Email");

        String path = String.format("%s/requestEmailVerify", DalvoMex.apiBaseUrl);
        int method = 1;

        JSONObject parameters = new JSONBuilder().putAlways("email", email).build();

        MLRequest request = new MLRequest.Builder()
                .url(path).method(method).body(MLRequest.Body.from(parameters))
                .headers(MLHeaders.defaultHeaders(false))
                .create();

        return new RequestTask2(request, new EmailRequestCallbackAdapter(callback));
    }

    /**
     * Both values must be non-null. They are sent together in the body to users/checkPassword.
     */
    public static RequestTask2 checkPassword(String username, String password, CheckPasswordCallback callback) {
        Validator.assertNotNull(username, "Username");
        Validator.assertNotNull(password, "Password");

        String path = String.format("%s/users/checkPassword", DalvoMex.apiBaseUrl);
        int method = 1;

        JSONObject parameters = new JSONBuilder()
                .putAlways("username", username)
                .putAlways("password", password)
                .build();

        MLRequest request = new MLRequest.Builder()
                .url(path).method(method).body(MLRequest.Body.from(parameters))
                .headers(MLHeaders.defaultHeaders(false))
                .create();

        return new RequestTask2(request, new CallbackAdapter(callback));
    }

    /**
     * Only the username is sent. The reply goes through CallbackAdapter, as in checkPassword.
     */
    public static RequestTask2 validateUsername(String username, ValidateUsernameCallback callback) {
        Validator.assertNotNull(username, "Username");

        String path = String.format("%s/users/validate", DalvoMex.apiBaseUrl);
        int method = 1;

        JSONObject parameters = new JSONBuilder().putAlways("username", username).build();
        MLRequest request = new MLRequest.Builder()
                .url(path).method(method).body(MLRequest.Body.from(parameters))
                .headers(MLHeaders.defaultHeaders(false))
                .create();

        return new RequestTask2(request, new CallbackAdapter(callback));
    }

    /**
     * An empty or null objectId throws missingObjectId. Only the password field is sent, to
     * classes/<className>/<objectId>, so other pending changes stay unsent.
     */
    public static RequestTask2 changePassword(MLUser user, ChangePasswordCallback callback) {
        Validator.assertNotNull(user, "user");
        if (TextUtils.isEmpty(user.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }

        String path = String.format("%s/classes/%s/%s",
                DalvoMex.apiBaseUrl, user.getClassName(), user.getObjectId());
        int method = 2;

        JSONObject parameters = new JSONBuilder().putAlways("password", user.getPassword()).build();
        MLRequest request = new MLRequest.Builder()
                .url(path).method(method).body(MLRequest.Body.from(parameters))
                .headers(MLHeaders.defaultHeaders(true))
                .create();

        return new RequestTask2(request, new NullResultTask(callback));
    }

    /**
     * The user must have an objectId and be authenticated, and validateDelete must pass, before
     * the request is built. The headers come from the user's own session token.
     */
    public static RequestTask2 deleteUser(MLUser user, DeleteCallback callback) {
        Validator.assertNotNull(user, "user");
        if (TextUtils.isEmpty(user.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }
        if (!user.isAuthenticated()) {
            throw MLExceptionHandler.notAuthenticated();
        }

        user.validateDelete();

        String path = String.format("%s/users/%s", DalvoMex.apiBaseUrl, user.getObjectId());
        MLRequest request = new MLRequest.Builder()
                .url(path).method(3)
                .headers(MLHeaders.sessionHeaders(user.getSessionToken()))
                .create();

        // The anonymous subclass adds one check after the normal parse. A reply with "number"
        // equal to 0 throws deleteFailed. For example {"number":0} throws, {"number":1} returns,
        // and {} returns because the key is absent. optInt also yields 0 for a value that is not a
        // number.
        return new RequestTask2(request, new ObjectFlagTask(user, callback)) {
            @Override
            public JSONObject parseJson(JSONObject json) throws MLException {
                JSONObject object = super.parseJson(json);
                if (json.has("number")) {
                    int number = json.optInt("number");
                    if (number == 0) {
                        throw MLExceptionHandler.deleteFailed();
                    }
                }
                return object;
            }
        };
    }

    /**
     * The user must be authenticated even for a first save. prepareForSave runs before the dirty
     * check, so changes it makes are counted.
     */
    public static RequestTask2 saveUser(final MLUser user, final SaveCallback callback) {
        Validator.assertNotNull(user, "user");
        if (!user.isAuthenticated()) {
            throw MLExceptionHandler.notAuthenticated();
        }

        user.prepareForSave();
        // With nothing dirty, this returns an already-completed task built from the callback, with
        // no request and no validation.
        if (!user.isDirty()) {
            return RequestTask2.completed(callback, null, null);
        }
        user.validateSave();
        // An existing user is saved to "users/<objectId>" and a new one to "users". Both pass the
        // user's session token to ObjectSaveRequest.
        if (null != user.getObjectId()) {
            return ObjectSaveRequest.create("users/" + user.getObjectId(), user.getSessionToken(), user, callback);
        }

        return ObjectSaveRequest.create("users", user.getSessionToken(), user, callback);
    }
}
