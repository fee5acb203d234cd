package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLUser;
import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

class UserLoginTask extends ResponseCallbackTask {

  protected MLUser user;
  private Map<String, Codec> fieldMap;

  UserLoginTask(MLUser user, Map<String, Codec> fieldMap, MLCallback callback) {
    super(callback);
    this.user = user;
    this.fieldMap = fieldMap;
  }

  protected void preprocess(JSONObject validResponse) throws MLException {

  }

  /**
   * preprocess runs first, so a subclass can reject the response by throwing before any user is
   * built. The callback gets the object fromJsonObject returns.
   */
  @Override
  protected void handleResponse(JSONObject validResponse) throws MLException {
    preprocess(validResponse);
    MLUser currentUser = user.fromJsonObject(validResponse, fieldMap);
    deliverSuccess(callback, currentUser);
  }

}
