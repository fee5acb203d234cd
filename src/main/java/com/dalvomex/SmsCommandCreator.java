/*
 * Builds one Command for each phone and SMS code endpoint. Each public method checks the number
 * with validatePhoneNumber, puts mobilePhone and any code or password into a JSON body, and wraps
 * a request to restApiUrl plus a fixed path with the default headers. On a bad number, the error
 * goes to the callback and an idle command comes back instead. Most results go through
 * TaskSingleSuccess; only the SMS login uses TaskLogIn with a fresh MLUser. The class holds no
 * state, so the calls have no required order.
 */
package com.dalvomex;

import com.dalvomex.LogInCallback;
import com.dalvomex.MLCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.MLUser;
import com.dalvomex.DalvoMex;
import com.dalvomex.RequestPasswordResetCallback;
import com.dalvomex.RequestPhoneVerifyCallback;
import com.dalvomex.RequestSmsCodeCallback;
import com.dalvomex.ResetPasswordCallback;
import com.dalvomex.VerifyPhoneCallback;
import com.dalvomex.VerifySmsCodeCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class SmsCommandCreator {

    /**
     * The number must parse as a long and be 11 characters long, or 13 characters starting with
     * 86. Failures are reported to the callback, if one is given, and are not thrown; false is
     * then returned, and the caller sends no request.
     */
    private static boolean validatePhoneNumber(String phoneNumber,MLCallback callback){
        try{
            // Null, empty or non-numeric input throws here and lands in the catch below.
            Long.parseLong(phoneNumber);
            // Examples: 12345678901 (11 characters) passes, and 8612345678901 (13 characters
            // starting with 86) passes. 123456789 (9 characters) fails, and so does 0012345678901
            // (13 characters without the 86 prefix). Long.parseLong also accepts a leading + or -,
            // which counts toward the length.
            if(phoneNumber.length() == 11 || (phoneNumber.length() == 13 && phoneNumber.startsWith("86"))){
                //pass
            }else{
                // Throws only to send a bad length down the same error path as a parse failure.
                throw new Exception();
            }
        }catch(Exception e){
            // With no callback the failure is silent, and only the false return tells the caller.
            if(callback!=null){
                // Parse and length failures give the same message, so the callback cannot tell
                // which rule failed.
                callback.internalDone(null,new MLException("PhoneNumber is illegal."));
            }
            return false;
        }
        return true;

    }
    /**
     * Body is a single field, mobilePhone, holding the number as given.
     */
    static Command requestSmsCode(String phoneNumber, RequestSmsCodeCallback callback){
        // The idle command stands in for a request, so callers always get a Command back even when
        // nothing is sent.
        if (!validatePhoneNumber(phoneNumber,callback)) {
            return Command.idle(null, null, null);
        }
        String urlTemplate = "%s/requestSmsCode";
        // String.format only joins restApiUrl and the path, so whatever restApiUrl ends with is
        // kept as is.
        String url = String.format(urlTemplate, DalvoMex.restApiUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("mobilePhone",phoneNumber);
        } catch (JSONException e) {
            // A failed JSON put becomes the library's encode error, naming the field that failed.
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }

        MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.POST)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(params))
                .create();

        // The callback is wrapped so that the response reaches the caller.
        return Command.createCommand(request,new TaskSingleSuccess(callback));


    }
    /**
     * Body holds the number and smsCode. smsCode is not checked, and org.json drops a key whose
     * value is null, so a null code is simply left out.
     */
    static Command verifySmsCode(String phoneNumber,String smsCode,VerifySmsCodeCallback callback){
        // Validation runs before any body is built, so a rejected number never reaches the JSON or
        // request code.
        if (!validatePhoneNumber(phoneNumber,callback)) {
            return Command.idle(null, null, null);
        }
        String urlTemplate = "%s/verifySmsCode";
        String url = String.format(urlTemplate, DalvoMex.restApiUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("mobilePhone",phoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }
        try {
            params.put("smsCode",smsCode);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("smsCode", e);
        }
        MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.POST)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(params))
                .create();
        // The callback is passed to TaskSingleSuccess unchanged, even when it is null.
        return Command.createCommand(request,new TaskSingleSuccess(callback));
    }

    /**
     * Same body and handler as requestSmsCode, sent to the login code path.
     */
    static Command requestLoginSmsCode(String phoneNumber, RequestSmsCodeCallback callback){
        if (!validatePhoneNumber(phoneNumber,callback)) {
            return Command.idle(null, null, null);
        }
        String urlTemplate = "%s/requestLoginSmsCode";
        String url = String.format(urlTemplate, DalvoMex.restApiUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("mobilePhone",phoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }

        MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.POST)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(params))
                .create();

        return Command.createCommand(request,new TaskSingleSuccess(callback));

    }

    /**
     * Unlike the other calls here, the result goes to TaskLogIn together with a new
     * MLUser and that user's pending operations (startSave()).
     */
    static Command logInWithSmsCode(String phoneNumber,String smsCode,LogInCallback callback){
        // Checked before MLUser.create, so a rejected number creates no user and starts no save.
        if (!validatePhoneNumber(phoneNumber,callback)) {
            return Command.idle(null, null, null);
        }
        String urlTemplate = "%s/loginByMobilePhone";
        String url = String.format(urlTemplate, DalvoMex.restApiUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("mobilePhone",phoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }
        try {
            params.put("smsCode",smsCode);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("smsCode", e);
        }
        // The user and its map are created before the request so the handler can be given both.
        MLUser user = MLUser.create(MLUser.class);
        Map<String, FieldOperation> operations = user.startSave();

        MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.POST)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(params))
                .create();

        // The handler gets the same user and map that were created above, and no other reference
        // to them leaves this method.
        return Command.createCommand(request, new TaskLogIn<MLUser>(
                user, operations, callback));

    }
    /**
     * Same single-field body as requestSmsCode, sent to the phone verify request path.
     */
    static Command requestPhoneVerify(String phoneNumber, RequestPhoneVerifyCallback callback){
        if (!validatePhoneNumber(phoneNumber,callback)) {
            return Command.idle(null, null, null);
        }
        String urlTemplate = "%s/requestMobilePhoneVerify";
        String url = String.format(urlTemplate, DalvoMex.restApiUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("mobilePhone",phoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }

        MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.POST)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(params))
                .create();

        return Command.createCommand(request,new TaskSingleSuccess(callback));

    }
    /**
     * Sends the number and smsCode to the phone verify path with PUT rather than POST, and reports
     * through TaskSingleSuccess. As in verifySmsCode, a null smsCode is left out of the body.
     */
    static Command verifyPhone(String phoneNumber,String smsCode,VerifyPhoneCallback callback){
        if (!validatePhoneNumber(phoneNumber,callback)) {
            return Command.idle(null, null, null);
        }
        String urlTemplate = "%s/verifyMobilePhone";
        String url = String.format(urlTemplate, DalvoMex.restApiUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("mobilePhone",phoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }
        try {
            params.put("smsCode",smsCode);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("smsCode", e);
        }
        // Uses method 2, where the request calls above use 1.
        MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.PUT)
                .body(MLRequest.Body.from(params)).headers(MLHeaders.defaultHeaders())
                .create();
        return Command.createCommand(request,new TaskSingleSuccess(callback));
    }
    /**
     * Same single-field body as requestSmsCode, sent to the password reset request path.
     */
    static Command requestPasswordResetByPhone(String phoneNumber,RequestPasswordResetCallback callback){
        if (!validatePhoneNumber(phoneNumber,callback)) {
            return Command.idle(null, null, null);
        }
        String urlTemplate = "%s/requestPasswordResetBySmsCode";
        String url = String.format(urlTemplate, DalvoMex.restApiUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("mobilePhone",phoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }

        MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.POST)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(params))
                .create();

        return Command.createCommand(request,new TaskSingleSuccess(callback));

    }

    /**
     * Sends the number, smsCode and new password with PUT. The parameters come in the order
     * password, smsCode, phoneNumber, so call sites must match that order. The phone check runs
     * first: a bad number is reported to the callback and gives an idle command even when password
     * is also null. A null password throws from Validator only when the number is valid.
     */
    static Command resetPassword(String password,String smsCode,String phoneNumber,ResetPasswordCallback callback){
        if (!validatePhoneNumber(phoneNumber,callback)) {
            return Command.idle(null, null, null);
        }
        // Only the password is null-checked here. A null smsCode just drops that key from the
        // body.
        Validator.assertNotNull(password,"Password");
        String urlTemplate = "%s/resetPasswordBySmsCode";
        String url = String.format(urlTemplate, DalvoMex.restApiUrl);
        JSONObject params = new JSONObject();
        try {
            params.put("mobilePhone",phoneNumber);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("mobilePhone", e);
        }
        try {
            params.put("smsCode",smsCode);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("smsCode", e);
        }
        try {
            params.put("password",password);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("password", e);
        }
        // Method 2, matching verifyMobilePhone.
        MLRequest request = new MLRequest.Builder().url(url).method(MLRequest.PUT)
                .headers(MLHeaders.defaultHeaders()).body(MLRequest.Body.from(params))
                .create();
        return Command.createCommand(request,new TaskSingleSuccess(callback));
    }

}
