/*
 * Covers user accounts: sign-up, save, fetch and delete, password log-in, session tokens, password
 * checks and changes, and the SMS code flows. Log-in through a third-party provider runs in two
 * stages. First the provider's authorize gets credentials. Then its auth data is linked onto the
 * current anonymous user and saved, or attached to a new MLUser that is logged in. The user's
 * mutex is held across the anonymity check, and across the link and the hand-off to the save, so
 * these see one consistent set of auth data.
 */
package com.dalvomex;

import android.app.ProgressDialog;
import android.view.Window;

import com.dalvomex.exception.MLCancelException;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLOAuthException;
import com.dalvomex.external.social.common.AuthenticationProvider;
import com.dalvomex.Command;
import com.dalvomex.SmsCommandCreator;
import com.dalvomex.UserCommandCreator;

import org.json.JSONObject;

/**
 * Static user operations. Each background method runs its request on DalvoMex.cloudDataService and
 * calls execute() on that worker, which delivers the result to the callback.
 */
public final class MLUserManager {
    private MLUserManager() {
        // Prevent instantiation
    }

    public static void signUpInBackground(final MLUser user, final SignUpCallback signUpCallback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                UserCommandCreator.signUp(user, signUpCallback).execute();
            }
        });
    }

    /**
     * Only the setup of the deep-save chain runs on the worker; MLDataManager decides how the
     * chained saves run.
     */
    public static void saveInBackground(final MLUser user, SaveCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                saveInternal(user, callback);
            }
        });
    }

    /**
     * Passes a null callback, for callers that need no result.
     */
    public static void saveInBackground(final MLUser user) {
        saveInBackground(user, null);
    }


    /**
     * The creator makes MLDataManager save each MLUser in the chain with
     * UserCommandCreator.saveUser instead of a command it picks itself.
     */
    private static void saveInternal(MLUser user, SaveCallback callback) {
        MLDataManager.makeDeepSaveChain(user, callback, new MLDataManager.CommandCreator<MLUser>() {

            @Override
            public Command create(MLUser t, SaveCallback c) {
                return UserCommandCreator.saveUser(t, c);
            }
        });
    }

    /**
     * Unlike its neighbours, this does not post to cloudDataService itself;
     * MLDataManager.fetchInBackground decides the threading.
     */
    public static void fetchInBackground(MLUser user, GetCallback callback) {
        MLDataManager.fetchInBackground(user, callback);
    }

    public static void deleteInBackground(final MLUser user, final DeleteCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                UserCommandCreator.deleteUser(user, callback).execute();
            }
        });
    }

    /**
     * Same as the two-argument form with a null callback.
     */
    public static void deleteInBackground(final MLUser user) {
        deleteInBackground(user, null);
    }


    /**
     * The new MLUser holds only the username and password; it serves as the body of the log-in
     * request.
     */
    public static void logInInBackground(String username, String password, LogInCallback callback) {

        MLUser user = new MLUser();
        user.setUserName(username);
        user.setPassword(password);

        logInInternal(user, callback);
    }

    public static <T extends MLUser> void logInInBackground(String username, String password, Class<T> subclass,
                                                            LogInCallback callback) {

        // MLObject.create builds an instance of the given subclass, so the object sent to log-in
        // has the caller's type.
        MLUser user = MLObject.create(subclass);
        user.setUserName(username);
        user.setPassword(password);

        logInInternal(user, callback);
    }

    /**
     * Shared by the password log-ins and the auth-data log-in below.
     */
    private static void logInInternal(final MLUser user, final LogInCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                UserCommandCreator.logIn(user, callback).execute();
            }
        });
    }

    static void logInWithAuthDataInBackground(final String authType, final JSONObject authData, final LogInCallback callback) {
        // Whether a current user exists decides between linking onto it and logging in a new user.
        MLUser user = MLUser.getCurrentUser();
        final MLUser current;
        if (user != null) {
            synchronized (user.mutex) {
                // A current user that is not anonymous is left alone: the code falls through and
                // logs in a separate new user with the auth data.
                if (!MLAnonymousUtils.isLinked(user)) {
                    // It is not an anonymous user, want to create a new one.
                } else {
                    // user is anonymous, and we're linking the anonymous user
                    current = user;
                    // An anonymous current user gains the provider's auth data and is saved. No
                    // new log-in happens, and on success the callback gets that same user object.
                    linkWithAuthDataInBackground(current, authType, authData, new SaveCallback() {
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
                    // Skips the new-user log-in below, since the anonymous user was linked
                    // instead.
                    return;
                }
            }
        }
        // The new user carries only the linked auth data; the server picks or creates the account
        // from it during log-in.
        final MLUser finalUser = MLObject.create(MLUser.class);
        finalUser.link(authType, authData);

        ProgressDialog dialog = null;
        // Anonymous log-ins get no dialog, so progressDialog stays null for them.
        if (!authType.equals("anonymous")) {
            dialog = new ProgressDialog(DalvoMex.getApplicationContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setMessage("Loading...");
        }

        final ProgressDialog progressDialog = dialog;
        logInInternal(finalUser, new LogInCallback<MLUser>() {
            @Override
            public void done(MLUser user, MLException e) {
                // Dismissed only when it is actually showing, so the null or never-shown case is
                // harmless.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (e == null) {
                    // Runs only on success, on the user the log-in command returned, before the
                    // caller's callback sees it.
                    user.synchronizeAuthData(authType);
                }
                if (callback != null) {
                    callback.done(user, e);
                }
            }
        });
    }

    static void logInWithProviderInBackground(final String authType, final LogInCallback callback) {
        // An unregistered authType throws at once on the caller's thread, before any dialog opens
        // or any callback runs.
        if (!MLUser.getAuthenticationProvider().containsKey(authType)) {
            throw new IllegalArgumentException(
                    "No authentication provider could be found for the provided authType");
        }

        final AuthenticationProvider provider = MLUser.getAuthenticationProvider().get(authType);
        // The provider owns the UI and the thread the callback arrives on. FacebookProvider, for
        // example, shows an OAuthDialog and posts its outcome through DalvoMex.workerThread.
        provider.authorize(new AuthenticationProvider.AuthenticationCallback() {
            @Override
            public void onSuccess() {
                // Goes on only when the platform reports itself authorized. FacebookProvider's
                // auth data, for example, then holds id, access_token and expiration_date.
                if (provider.getPlatform().isAuthorized()) {
                    logInWithAuthDataInBackground(provider.getAuthType(), provider.getAuthData(), callback);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Provider failures become MLOAuthException. A user's cancel becomes
                // MLCancelException, so callers can tell the two apart.
                callback.internalDone(null, new MLOAuthException(throwable));
            }

            @Override
            public void onCancel() {
                callback.internalDone(null, new MLCancelException());
            }
        });
    }

    static void unlinkFromInBackground(MLUser user, String authType, SaveCallback callback) {
        user.unlink(authType);
        saveInBackground(user, callback);
    }

    /**
     * Links the {@code MLUser} with the given auth type, using its {@code AuthenticationProvider}.
     *
     * @param user     {@code MLUser} waiting to link auth user
     * @param authType the auth type of a registered provider
     * @see AuthenticationProvider
     * @see MLUserManager#logInWithAuthDataInBackground(String, JSONObject, LogInCallback)
     */
    static void linkWithProviderInBackground(final MLUser user, final String authType, final SaveCallback callback) {
        // Same registration check as the log-in path; it throws before authorize runs.
        if (!MLUser.getAuthenticationProvider().containsKey(authType)) {
            throw new IllegalArgumentException(
                    "No authentication provider could be found for the provided authType");
        }

        final AuthenticationProvider provider = MLUser.getAuthenticationProvider().get(authType);
        provider.authorize(new AuthenticationProvider.AuthenticationCallback() {
            @Override
            public void onSuccess() {
                if (provider.getPlatform().isAuthorized()) {
                    // The auth data goes onto the given user and is saved, rather than used for a
                    // log-in.
                    linkWithAuthDataInBackground(user, provider.getAuthType(), provider.getAuthData(), callback);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Here the provider failure is wrapped in a plain MLException, not the
                // MLOAuthException the log-in path uses.
                callback.internalDone(null, new MLException(throwable));
            }

            @Override
            public void onCancel() {
                callback.internalDone(null, new MLCancelException());
            }
        });
    }

    /**
     * The lock covers the link and the hand-off to saveInBackground, which only posts the save to
     * cloudDataService. The save's outcome is handled in the callback below.
     */
    static void linkWithAuthDataInBackground(final MLUser user, final String authType, JSONObject authData,
                                     final SaveCallback callback) {
        // Taken before link, which unlinks and removes the anonymous entry, so a failed
        // save can restore it.
        final JSONObject anonymousData = user.getAnonymousData();

        synchronized (user.mutex) {
            // Calls link while holding mutex, which link does not take itself.
            user.link(authType, authData);

            // On failure the previous anonymous auth data is put back.
            saveInBackground(user, new SaveCallback() {
                @Override
                public void done(MLException e) {
                    if (e == null) {
                        // On success the linked authType's data is synchronized on the user.
                        user.synchronizeAuthData(authType);
                    } else {
                        user.restoreAnonymity(anonymousData);
                    }
                    // A null callback is allowed; the user's auth data is still synchronized or
                    // restored.
                    if (callback != null) {
                        callback.done(e);
                    }
                }
            });
        }
    }

    /**
     * Sends the password-reset request for the email address from the worker.
     */
    public static void requestPasswordResetInBackground(final String email,
                                                        final RequestPasswordResetCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                UserCommandCreator.requestPasswordReset(email, callback).execute();
            }
        });
    }

    //request email verify

    public static void requestEmailVerifyInBackground(final String email, final RequestEmailVerifyCallback callback) {
        // Asks the server to send a verification request to the email address.
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                UserCommandCreator.requestEmailVerify(email, callback).execute();
            }
        });
    }

    //get user from session token

    public static void becomeInBackground(final String sessionToken, final LogInCallback callback) {
        // Logs in with an existing session token instead of a username and password.
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                UserCommandCreator.logInWithSessionToken(sessionToken, callback).execute();
            }
        });
    }


    public static void checkPasswordInBackground(final String username, final String password,
                                                 final CheckPasswordCallback callback) {
        // Checks a username and password pair without logging in; the callback receives only an
        // MLException, null when the pair matches.
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                UserCommandCreator.checkPassword(username, password, callback).execute();
            }
        });
    }


    //validate username

    public static void checkUsernameExistInBackground(final String username,
                                                      final ValidateUsernameCallback callback) {
        // The command built is validateUsername; its callback reports whether the name is taken.
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                UserCommandCreator.validateUsername(username, callback).execute();
            }
        });
    }


    public static void changePasswordInBackground(final String username, final String oldPassword,
                                                  final String newPassword, final ChangePasswordCallback callback) {

        // The outer task only starts the check, which posts its own task, so the change runs in
        // the check's callback.
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                MLUserManager.checkPasswordInBackground(username, oldPassword, new CheckPasswordCallback() {
                    @Override
                    public void done(MLException e) {
                        // A failed check ends here: the callback gets the error and no change
                        // request is sent.
                        if (e != null) {
                            if (callback != null) {
                                callback.internalDone(null, e);
                            }
                            return;
                        }
                        // Needs a current user. Its object id picks the account to change, while
                        // the username given above is used only for the password check.
                        final MLUser currentUser = MLUser.getCurrentUser();
                        // A fresh MLUser with only the new password and object id set is the body
                        // of the change request.
                        final MLUser user = new MLUser();
                        user.setPassword(newPassword);
                        user.setObjectId(currentUser.getObjectId());
                        UserCommandCreator.changePassword(user, callback).execute();
                    }
                });
            }
        });
    }


    public static void requestSmsCodeInBackground(final String mobilePhone,
                                                  final RequestSmsCodeCallback callback) {
        // Asks the server to send a verification code to the mobile number.
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                SmsCommandCreator.requestSmsCode(mobilePhone, callback).execute();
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
        // Checks the code sent to the number. The type parameter T is not used by the call.
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                SmsCommandCreator.verifySmsCode(mobilePhone, smsCode, callback).execute();
            }
        });
    }

    public static void requestLoginSmsCodeInBackground(final String mobilePhone,
                                                       final RequestSmsCodeCallback callback) {
        // Asks for a code that loginWithSmsCodeInBackground then exchanges for a log-in.
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                SmsCommandCreator.requestLoginSmsCode(mobilePhone, callback).execute();
            }
        });
    }

    public static void loginWithSmsCodeInBackground(final String mobilePhone, final String smsCode,
                                                    final LogInCallback callback) {
        // Logs in with the number and the code; the LogInCallback receives the user.
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                SmsCommandCreator.logInWithSmsCode(mobilePhone, smsCode, callback).execute();
            }
        });
    }

    public static void requestPhoneVerifyInBackground(final String mobilePhone,
                                                      final RequestPhoneVerifyCallback callback) {
        // Starts verification of the phone number; verifyPhoneInBackground finishes it with the
        // received code.
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                SmsCommandCreator.requestPhoneVerify(mobilePhone, callback).execute();
            }
        });
    }


    public static void verifyPhoneInBackground(final String mobilePhone, final String smsCode,
                                               final VerifyPhoneCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                SmsCommandCreator.verifyPhone(mobilePhone, smsCode, callback).execute();
            }
        });
    }

    public static void requestPasswordResetByPhoneNumberInBackground(final String mobilePhone,
                                                                     final RequestPasswordResetCallback callback) {
        // Starts a password reset by phone; requestResetPasswordInBackground then sets the new
        // password with the code.
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                SmsCommandCreator.requestPasswordResetByPhone(mobilePhone, callback).execute();
            }
        });
    }


    public static void requestResetPasswordInBackground(final String newPassword,
                                                        final String smsCode, final String mobilePhone,
                                                        final ResetPasswordCallback callback) {
        DalvoMex.cloudDataService.execute(new Runnable() {
            public void run() {
                // The arguments go on in the order new password, code, then number, the same order
                // as this method's own parameters.
                SmsCommandCreator.resetPassword(newPassword, smsCode, mobilePhone, callback).execute();
            }
        });
    }



}
