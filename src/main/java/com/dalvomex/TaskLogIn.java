/*
 * Finishes a login request. After the base class validates the response, the user object the task
 * was built with turns it into the logged-in user, using the field operations captured when the
 * request was made.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import java.util.Map;

import org.json.JSONObject;

class TaskLogIn<T extends AbstractUser> extends TaskJSONObject {

  protected AbstractUser user;
  /**
   * May be null, as for session-token logins. It is passed to handleLoginResult unchanged.
   */
  private Map<String, FieldOperation> fieldMap;

  TaskLogIn(AbstractUser user, Map<String, FieldOperation> fieldMap, MLCallback callback) {
    super(callback);
    this.user = user;
    this.fieldMap = fieldMap;
  }

  protected void preprocess(JSONObject validResponse) throws MLException {

  }

  /**
   * preprocess runs first, so a subclass can reject the response by throwing before any user is
   * built. The callback gets the object handleLoginResult returns.
   */
  @Override
  protected void handleResponse(JSONObject validResponse) throws MLException {
    preprocess(validResponse);
    AbstractUser currentUser = user.handleLoginResult(validResponse, fieldMap);
    onSuccess(callback, currentUser);
  }

}
