package com.dalvomex;

import android.app.ProgressDialog;
import android.view.Window;

import com.dalvomex.exception.MLCancelException;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLOAuthException;
import com.dalvomex.external.social.common.AuthenticationProvider;
import com.dalvomex.sdk.HttpRequest;
import com.dalvomex.sdk.SmsRequests;
import com.dalvomex.sdk.UserRequests;

import org.json.JSONObject;

/**
 * Static user operations. Each background method runs its request on DalvoMex.serviceManager and
 * calls complete() on that worker, which delivers the result to the callback.
 */
public final class MLUserManager {
    private MLUserManager() {
        // Prevent instantiation
    }

    public static void signUpInBackground(final MLUser user, final SignUpCallback signUpCallback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                UserRequests.signUp(user, signUpCallback).complete();
            }
        });
    }

    public static void saveInBackground(final MLUser user, SaveCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                saveInternal(user, callback);
            }
        });
    }

    public static void saveInBackground(final MLUser user) {
        saveInBackground(user, null);
    }


    private static void saveInternal(MLUser user, SaveCallback callback) {
        // Goes through the shared save path but builds a user-specific save request.
        MLDataManager.save(user, callback, new MLDataManager.SaveRequestFactory<MLUser>() {

            @Override
            public HttpRequest create(MLUser t, SaveCallback c) {
                return UserRequests.saveUser(t, c);
            }
        });
    }

    public static void fetchInBackground(MLUser user, GetCallback callback) {
        MLDataManager.fetchInBackground(user, callback);
    }

    public static void deleteInBackground(final MLUser user, final DeleteCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                UserRequests.deleteUser(user, callback).complete();
            }
        });
    }

    public static void deleteInBackground(final MLUser user) {
        deleteInBackground(user, null);
    }


    public static void logInInBackground(String username, String password, LogInCallback callback) {

        // A transient user that only carries the credentials for the login request.
        MLUser user = new MLUser();
        user.setUserName(username);
        user.setPassword(password);

        logInInternal(user, callback);
    }

    public static <T extends MLUser> void logInInBackground(String username, String password, Class<T> subclass,
                                                            LogInCallback callback) {

        MLUser user = MLObject.create(subclass);
        user.setUserName(username);
        user.setPassword(password);

        logInInternal(user, callback);
    }

    private static void logInInternal(final MLUser user, final LogInCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                UserRequests.logIn(user, callback).complete();
            }
        });
    }

    /**
     * If the current user is anonymous, the new auth type is linked to that same account instead
     * of logging in a new user.
     */
    static void logInWithAuthData(final String authType, final JSONObject authData, final LogInCallback callback) {
        MLUser user = MLUser.getCurrentUser();
        final MLUser current;
        if (user != null) {
            // The lock covers only starting the link. The save itself finishes later on a
            // background thread.
            synchronized (user.authLock) {
                if (!MLAnonymousUtils.isLinked(user)) {
                    // It is not an anonymous user, want to create a new one.
                } else {
                    // user is anonymous, and we're linking the anonymous user
                    current = user;
                    linkAuthTypeWithData(current, authType, authData, new SaveCallback() {
                        @Override
                        public void done(MLException e) {
                            if (callback == null) {
                                return;
                            }
                            if (e != null) {
                                callback.internalDone(null, e);
                            } else {
                                callback.internalDone(current, null);
                            }
                        }
                    });
                    return;
                }
            }
        }
        // Otherwise a fresh user holding only this auth data is logged in.
        final MLUser finalUser = MLObject.create(MLUser.class);
        finalUser.setAuthData(authType, authData);

        ProgressDialog dialog = null;
        // No loading dialog is made for anonymous logins.
        if (!authType.equals("anonymous")) {
            dialog = new ProgressDialog(DalvoMex.getApplicationContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setMessage("Loading...");
        }

        final ProgressDialog progressDialog = dialog;
        logInInternal(finalUser, new LogInCallback() {
            @Override
            public void done(MLUser user, MLException e) {
                // Dismissed only if something has shown it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (e == null) {
                    // Passes the returned user's stored data for this type back to the provider.
                    // This does nothing unless that user is loaded.
                    user.restoreAuthData(authType);
                }
                if (callback != null) {
                    callback.done(user, e);
                }
            }
        });
    }

    static void authorizeAndLogIn(final String authType, final LogInCallback callback) {
        // Throws when no provider is registered for authType.
        if (!MLUser.getAuthProviders().containsKey(authType)) {
            throw new IllegalArgumentException(
                    "No authentication provider could be found for the provided authType");
        }

        final AuthenticationProvider provider = MLUser.getAuthProviders().get(authType);
        provider.authorize(new AuthenticationProvider.AuthenticationCallback() {
            @Override
            public void onSuccess() {
                // Login continues only when the platform reports it is authorized.
                if (provider.getPlatform().isAuthorized()) {
                    logInWithAuthData(provider.getAuthType(), provider.getAuthData(), callback);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // callback is used without a null check on error and cancel, so it must not be
                // null.
                callback.internalDone(null, new MLOAuthException(throwable));
            }

            @Override
            public void onCancel() {
                callback.internalDone(null, new MLCancelException());
            }
        });
    }

    static void linkAuthType(MLUser user, String authType, SaveCallback callback) {
        // The type stays in authData with an empty object, so the save below sends it.
        user.removeAuthData(authType);
        saveInBackground(user, callback);
    }

    /**
     * Links the {@code MLUser} with the given auth type, using its {@code AuthenticationProvider}.
     *
     * @param user     {@code MLUser} waiting to link auth user
     * @param authType the auth type of a registered provider
     * @see AuthenticationProvider
     * @see MLUserManager#logInWithAuthData(String, JSONObject, LogInCallback)
     */
    static void linkAuthProvider(final MLUser user, final String authType, final SaveCallback callback) {
        // Throws when no provider is registered for authType.
        if (!MLUser.getAuthProviders().containsKey(authType)) {
            throw new IllegalArgumentException(
                    "No authentication provider could be found for the provided authType");
        }

        final AuthenticationProvider provider = MLUser.getAuthProviders().get(authType);
        provider.authorize(new AuthenticationProvider.AuthenticationCallback() {
            @Override
            public void onSuccess() {
                // Linking continues only when the platform reports it is authorized.
                if (provider.getPlatform().isAuthorized()) {
                    linkAuthTypeWithData(user, provider.getAuthType(), provider.getAuthData(), callback);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // callback must not be null; it is used here and on cancel without a check.
                callback.internalDone(null, new MLException(throwable));
            }

            @Override
            public void onCancel() {
                callback.internalDone(null, new MLCancelException());
            }
        });
    }

    static void linkAuthTypeWithData(final MLUser user, final String authType, JSONObject authData,
                                     final SaveCallback callback) {
        // Taken before setAuthData, which unlinks and removes the anonymous entry, so a failed
        // save can restore it.
        final JSONObject anonymousData = user.getAnonymousData();

        synchronized (user.authLock) {
            // Calls setAuthData while holding authLock, which setAuthData does not take itself.
            user.setAuthData(authType, authData);

            // On failure the previous anonymous auth data is put back.
            saveInBackground(user, new SaveCallback() {
                @Override
                public void done(MLException e) {
                    if (e == null) {
                        // After a successful save, the provider restores its session from the
                        // linked data.
                        user.restoreAuthData(authType);
                    } else {
                        user.restoreAnonymousData(anonymousData);
                    }
                    if (callback != null) {
                        callback.done(e);
                    }
                }
            });
        }
    }

    public static void requestPasswordResetInBackground(final String email,
                                                        final RequestPasswordResetCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                UserRequests.requestPasswordReset(email, callback).complete();
            }
        });
    }

    //request email verify

    public static void requestEmailVerifyInBackground(final String email, final RequestEmailVerifyCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                UserRequests.requestEmailVerify(email, callback).complete();
            }
        });
    }

    //get user from session token

    public static void becomeInBackground(final String sessionToken, final LogInCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                UserRequests.logInWithSessionToken(sessionToken, callback).complete();
            }
        });
    }


    public static void checkPasswordInBackground(final String password, final String userName,
                                                 final CheckPasswordCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                UserRequests.checkPassword(password, userName, callback).complete();
            }
        });
    }


    //validate username

    public static void checkUsernameExistInBackground(final String username,
                                                      final ValidateUsernameCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                UserRequests.validateUsername(username, callback).complete();
            }
        });
    }


    public static void changePasswordInBackground(final String username, final String oldPassword,
                                                  final String newPassword, final ChangePasswordCallback callback) {

        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                MLUserManager.checkPasswordInBackground(username, oldPassword, new CheckPasswordCallback() {
                    @Override
                    public void done(MLException e) {
                        if (e != null) {
                            if (callback != null) {
                                callback.internalDone(null, e);
                            }
                            return;
                        }
                        // Reached only after the old password has been checked. A current user
                        // must exist, because its objectId is read.
                        final MLUser currentUser = MLUser.getCurrentUser();
                        // A bare user with only the new password and the current objectId, so the
                        // request sends nothing else.
                        final MLUser user = new MLUser();
                        user.setPassword(newPassword);
                        user.setObjectId(currentUser.getObjectId());
                        UserRequests.changePassword(user, callback).complete();
                    }
                });
            }
        });
    }


    public static void requestSmsCodeInBackground(final String mobilePhone,
                                                  final RequestSmsCodeCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                SmsRequests.requestSmsCode(mobilePhone, callback).complete();
            }
        });
    }

    /**
     * Verify code send to the mobile phone.
     *
     * @param mobilePhone The mobile phone number.
     * @param smsCode     The verification code.
     * @param callback    The callback to execute.
     * @param <T>         MLUser or it's subclass.
     */

    public static <T extends MLUser> void verifySmsCodeInBackground(final String mobilePhone,
                                                                    final String smsCode, final VerifySmsCodeCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                SmsRequests.verifySmsCode(mobilePhone, smsCode, callback).complete();
            }
        });
    }

    public static void requestLoginSmsCodeInBackground(final String mobilePhone,
                                                       final RequestSmsCodeCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                SmsRequests.requestLoginSmsCode(mobilePhone, callback).complete();
            }
        });
    }

    public static void loginWithSmsCodeInBackground(final String mobilePhone, final String smsCode,
                                                    final LogInCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                SmsRequests.logInWithSmsCode(mobilePhone, smsCode, callback).complete();
            }
        });
    }

    public static void requestPhoneVerifyInBackground(final String mobilePhone,
                                                      final RequestPhoneVerifyCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                SmsRequests.requestPhoneVerify(mobilePhone, callback).complete();
            }
        });
    }


    public static void verifyPhoneInBackground(final String mobilePhone, final String smsCode,
                                               final VerifyPhoneCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                SmsRequests.verifyPhone(mobilePhone, smsCode, callback).complete();
            }
        });
    }

    public static void requestPasswordResetByPhoneNumberInBackground(final String mobilePhone,
                                                                     final RequestPasswordResetCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                SmsRequests.requestPasswordResetByPhone(mobilePhone, callback).complete();
            }
        });
    }


    public static void requestResetPasswordInBackground(final String newPassword,
                                                        final String smsCode, final String mobilePhone,
                                                        final ResetPasswordCallback callback) {
        DalvoMex.serviceManager.execute(new Runnable() {
            public void run() {
                SmsRequests.resetPassword(newPassword, smsCode, mobilePhone, callback).complete();
            }
        });
    }



}
