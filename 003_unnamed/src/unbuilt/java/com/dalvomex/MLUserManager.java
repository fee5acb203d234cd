/*
 * Turns user operations into request objects from UserRequests, SmsApi and MLDataManager, nearly
 * all run on DalvoMex.serialExecutor so they execute one at a time in submission order and report
 * through the given callback. Provider login chains logInWithAuthProvider, which authorizes with
 * the registered provider, to logInWithAuthData and then logInUserInBackground; on success the
 * returned user restores that provider's session. Linking follows the same shape through
 * linkWithAuthData and saveInBackground, with the previous anonymous auth data restored if the
 * save fails. Some steps run in the caller's thread: building the user in logInWithAuthData,
 * setting auth data before a save, and handing fetches to MLDataManager.
 */
package com.dalvomex;

import android.app.ProgressDialog;
import android.view.Window;

import com.dalvomex.exception.MLCancelException;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLOAuthException;
import com.dalvomex.external.social.common.AuthenticationProvider;

import org.json.JSONObject;

import unnamed.PasswordUpdateCallback;
import unnamed.RequestTask2;
import unnamed.SmsApi;
import unnamed.UserRequests;

/**
 * Static entry points for user operations. Most methods hand the request to DalvoMex.serialExecutor
 * instead of running it in the caller, and report through the given callback.
 */
public final class MLUserManager {



    /**
     * Sign-up runs on the serial executor, so it starts only after earlier submitted requests have
     * run.
     */
    public static void signUpInBackground(final MLUser user, final SignUpCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {

            @Override
            public void run() {
                UserRequests.signUp(user, callback).execute();
            }
        });
    }

    /**
     * Queued on the serial executor and then handed to saveUserWithCallback, which goes through
     * MLDataManager.
     */
    public static void saveInBackground(final MLUser user, final SaveCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {

            @Override
            public void run() {
                saveUserWithCallback(user, callback);
            }
        });
    }

    public static void saveInBackground(MLUser user) {
        saveInBackground(user,null);
    }

    /**
     * Hands the save to MLDataManager.saveObjectTree with a strategy that builds the request with
     * UserRequests.saveUser, so user objects use the user-specific request.
     */
    private static void saveUserWithDataManager(MLUser user, SaveCallback callback) {
        MLDataManager.saveObjectTree(user, callback, new MLDataManager.SaveStrategy<MLUser>() {
            @Override
            public RequestTask2 runSave(MLUser object, SaveCallback callback) {
                return UserRequests.saveUser(object, callback);
            }
        });
    }

    /**
     * Not queued on the serial executor; MLDataManager.fetchInBackground decides how the fetch
     * runs.
     */
    public static void fetchInBackground(final MLUser user,final GetCallback callback){
        MLDataManager.fetchInBackground(user,callback);
    }

    public static void deleteInBackground(final MLUser user,final DeleteCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {

            @Override
            public void run() {
                UserRequests.deleteUser(user, callback).execute();
            }
        });
    }

    public static void deleteInBackground(final MLUser user) {
        deleteInBackground(user,null);
    }


    /**
     * Credentials are placed on a fresh, unsaved MLUser that serves only as the request carrier
     * for logIn.
     */
    public static void logInInBackground(final String userName, final String password,
                                              final LogInCallback callback) {
        MLUser user = new MLUser();
        user.setUserName(userName);
        user.setPassword(password);
        logInUserInBackground(user, callback);
    }

    /**
     * Same as the plain variant, but the carrier user is an instance of the given subclass.
     */
    public static <T extends MLUser> void logInInBackground(final String userName, final String password,  Class<T> subclass,final LogInCallback callback) {
        T user = MLObject.create(subclass);
        user.setUserName(userName);
        user.setPassword(password);
        logInUserInBackground(user, callback);
    }

    private static void logInUserInBackground(final MLUser user, final LogInCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {

            @Override
            public void run() {
                UserRequests.logIn(user, callback).execute();
            }
        });
    }

    /**
     * The user and its auth data are prepared in the caller's thread before the login is queued. A
     * dialog is built only for non-anonymous types and is dismissed in the callback only if it is
     * showing.
     */
    public static void logInWithAuthData(final String authType, JSONObject authData,
                                              final LogInCallback callback) {
        MLUser user = MLUser.create(MLUser.class);
        user.setAuthData(authType, authData);

        ProgressDialog dialog = null;
        if (!authType.equals("anonymous")) {
            dialog =  new ProgressDialog(DalvoMex.getApplicationContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setMessage("Loading...");
        }
        final ProgressDialog finalDialog = dialog;
        logInUserInBackground(user, new LogInCallback() {
            @Override
            public void done(MLUser user, MLException exception) {
                if (finalDialog != null && finalDialog.isShowing()) {
                    finalDialog.dismiss();
                }
                // On success the returned user restores the provider session for this type; the
                // caller's callback is optional and receives the result either way.
                if (null == exception) {
                    user.restoreAuthType(authType);
                }
                if (null != callback) {
                    callback.done(user,exception);
                }
            }
        });
    }

    /**
     * Throws IllegalArgumentException in the caller when no provider is registered for the type.
     * On success the login continues only if the provider's platform reports it is authorized;
     * errors reach the callback as MLOAuthException and cancellation as MLCancelException.
     */
    static void logInWithAuthProvider(final String authType,
                                      final LogInCallback callback) {
        if (!MLUser.getAuthProviders().containsKey(authType)) {
            throw new IllegalArgumentException("No authentication provider could be found for the " +
                    "provided authType");
        }

        AuthenticationProvider tempProvider = MLUser.getAuthProviders().get(authType);
        final AuthenticationProvider provider = tempProvider;

        provider.authorize(new AuthenticationProvider.AuthenticationCallback() {
            @Override
            public void onSuccess() {
                if (provider.getPlatform().isAuthorized()) {
                    logInWithAuthData(provider.getAuthType(), provider.getAuthData(), callback);
                }
            }

            @Override
            public void onError(Throwable error) {
                callback.deliverResult(null, new MLOAuthException(error));

            }

            @Override
            public void onCancel() {
                callback.deliverResult(null, new MLCancelException());
            }
        });
    }

    /**
     * The type's entry becomes an empty object before the save, so the saved authData carries the
     * unlink.
     */
    static void unlinkAuthType(MLUser user, String authType, SaveCallback callback) {
        user.removeAuthData(authType);
        saveInBackground(user,callback);
    }

    /**
     * Throws IllegalArgumentException in the caller when the type is not registered; otherwise
     * authorization with the provider comes first, and linkWithAuthData runs only if its platform
     * is then authorized.
     */
    static void linkWithAuthProvider(final MLUser user, final String authType,
                                     final SaveCallback callback) {

        if (!MLUser.getAuthProviders().containsKey(authType)) {
            throw new IllegalArgumentException("No authentication provider could be found for the " +
                    "provided authType");
        }
        AuthenticationProvider tempProvider = MLUser.getAuthProviders().get(authType);

        final AuthenticationProvider provider = tempProvider;
        provider.authorize(new AuthenticationProvider.AuthenticationCallback() {
            @Override
            public void onSuccess() {
                if(user == null){
                    throw new RuntimeException("abc");
                }
                if (provider.getPlatform().isAuthorized()) {
                    linkWithAuthData(user, provider.getAuthType(), provider.getAuthData(),
                            callback);
                }
            }

            @Override
            public void onError(Throwable error) {
                callback.onSaveComplete(null,new MLException(error));
            }

            @Override
            public void onCancel() {
                callback.onSaveComplete(null,new MLCancelException());
            }
        });
    }

    public static void linkWithAuthData(final MLUser user, final String authType,
                                        JSONObject authData, final SaveCallback callback) {
        if(user == null){
            throw new RuntimeException("edf");
        }
        // Captured before setAuthData, because linking a non-anonymous type clears the anonymous
        // link and this value is needed to restore it if the save fails.
        final JSONObject previousAnonymousData = user.getAnonymousAuthData();
        user.setAuthData(authType, authData);
        saveInBackground(user, new SaveCallback() {
            @Override
            public void done(MLException exception) {
                if (null == exception) {
                    user.restoreAuthType(authType);
                } else {
                    // setAnonymousAuthData ignores null, so nothing is restored when the user had
                    // no anonymous link before.
                    user.setAnonymousAuthData(previousAnonymousData);
                }
                if (null != callback) {
                    callback.done(exception);
                }
            }
        });
    }




    public static void requestPasswordResetInBackground(final String email,
                                                             final RequestPasswordResetCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {

            @Override
            public void run() {
                UserRequests.requestPasswordReset(email, callback).execute();
            }
        });
    }
    public static void requestEmailVerifyInBackground(final String email,
                                                           final RequestEmailVerifyCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {

            @Override
            public void run() {
                UserRequests.requestEmailVerify(email, callback).execute();
            }
        });
    }

    /**
     * Logs in with an existing session token instead of credentials.
     */
    public static void becomeInBackground(final String sessionToken, final LogInCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {
            @Override
            public void run() {
                UserRequests.loginWithSession(sessionToken, callback).execute();
            }
        });
    }

    public static void checkPasswordInBackground(final String username, final String password, final CheckPasswordCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {
            @Override
            public void run() {
                UserRequests.checkPassword(username, password, callback).execute();
            }
        });
    }

    public static void checkUsernameExistInBackground(final String username, final ValidateUsernameCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {
            @Override
            public void run() {
                UserRequests.validateUsername(username, callback).execute();
            }
        });
    }

    /**
     * The old password is checked first; PasswordUpdateCallback carries the new password and the
     * caller's callback into that result. checkPasswordInBackground submits again to the serial
     * executor, so the check waits behind anything queued in the meantime.
     */
    public static void changePasswordInBackground(final String username, final String password, final String newPassword,
                                                  final ChangePasswordCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {
            @Override
            public void run() {
                checkPasswordInBackground(username, password, new PasswordUpdateCallback(newPassword, callback));
            }
        });
    }

    /**
     * Each SMS operation below is queued the same way and reports through its own callback type.
     */
    public static void requestSmsCodeInBackground(final String phone, final RequestSmsCodeCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {
            @Override
            public void run() {
                SmsApi.requestSmsCode(phone,callback).execute();
            }
        });
    }

    public static <T extends MLUser> void verifySmsCodeInBackground(final String phone,
                                                                          final String code,
                                                                          VerifySmsCodeCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {
            @Override
            public void run() {
                SmsApi.verifySmsCode(phone,code,callback).execute();
            }
        });
    }

    public static void requestLoginSmsCodeInBackground(final String phone, final RequestSmsCodeCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {
            @Override
            public void run() {
                SmsApi.requestLoginSmsCode(phone, callback).execute();
            }
        });
    }

    public static void loginWithSmsCodeInBackground(final String phone, final String code, final LogInCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {
            @Override
            public void run() {
                SmsApi.loginByMobilePhone(phone, code, callback).execute();
            }
        });
    }


    public static  void requestPhoneVerifyInBackground(final String phone, final RequestPhoneVerifyCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {
            @Override
            public void run() {
                SmsApi.requestMobilePhoneVerify(phone,callback).execute();
            }
        });
    }

    public static void verifyPhoneInBackground(final String phone, final String code, final VerifyPhoneCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {
            @Override
            public void run() {
                SmsApi.verifyMobilePhone(phone, code, callback).execute();
            }
        });
    }

    public static void requestPasswordResetByPhoneNumberInBackground(final String mobilePhone, final RequestPasswordResetCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {
            @Override
            public void run() {
                SmsApi.requestPasswordResetBySmsCode(mobilePhone,callback).execute();
            }
        });
    }

    public static void requestResetPasswordInBackground(final String phone, final String code, final String password,  final ResetPasswordCallback callback) {
        DalvoMex.serialExecutor.submit(new Runnable() {
            @Override
            public void run() {
                SmsApi.resetPasswordBySmsCode(phone, code, password, callback).execute();
            }
        });
    }




    /**
     * Public route to the same data-manager save used by saveInBackground, running in the caller's
     * thread.
     */
    public static void saveUserWithCallback(MLUser user, SaveCallback callback) {
        saveUserWithDataManager(user, callback);
    }

    /**
     * Private so the class cannot be instantiated; it has only static members.
     */
    private MLUserManager() {
    }
}
