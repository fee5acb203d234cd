/*
 * Completes a new-user sign-up. Once the base class has validated the response, it updates the
 * user that was sent, using the field operations captured for the request.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

class TaskSignUp extends TaskJSONObject {

    private AbstractUser user;
    /**
     * Taken from user.startSave when the request was built, and passed unchanged to
     * handleSignUpResult.
     */
    private Map<String, FieldOperation> fieldMap;

    TaskSignUp(AbstractUser user, Map<String, FieldOperation> fieldMap, MLCallback callback) {
        super(callback);
        this.user = user;
        this.fieldMap = fieldMap;
    }

    protected void preprocess(JSONObject validResponse) throws MLException {

    }

    /**
     * preprocess can reject the response by throwing. Otherwise the user is updated through
     * handleSignUpResult, and the callback gets null on success.
     */
    @Override
    protected void handleResponse(JSONObject validResponse) throws MLException {
        preprocess(validResponse);
        user.handleSignUpResult(validResponse, fieldMap);
        onSuccess(callback, null);
    }
}
