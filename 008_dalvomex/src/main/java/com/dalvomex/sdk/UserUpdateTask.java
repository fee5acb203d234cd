package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLUser;
import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

class UserUpdateTask extends ResponseCallbackTask {

    private MLUser user;
    private Map<String, Codec> fieldMap;

    UserUpdateTask(MLUser user, Map<String, Codec> fieldMap, MLCallback callback) {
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
        deliverSuccess(callback, null);
    }
}
