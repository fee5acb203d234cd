/*
 * Builds Commands for user account operations. Each method checks its arguments, builds an
 * MLRequest for a route under DalvoMex.restApiUrl with a JSON body where one is needed, and pairs
 * it with the task that handles the reply. logIn and signUp take the user's edited fields through
 * startSave and pass them to their tasks together with the user. Under the user's mutex, signUp
 * either saves a user that already has an objectId and JSONObject.NULL anonymous data, or merges
 * the sign-up into an anonymous current user and saves that user through saveUser. In the merge
 * case, a callback restores the anonymous data if the save fails.
 */
package com.dalvomex;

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
import com.dalvomex.utils.JSONDelegate;
import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserRequest用户操作请求封装类
 */
class UserCommandCreator {

  /**
   * Without linked services, a username and password are required and are posted as credentials to
   * the login route. With linked services, the user's edited fields are posted to the users route.
   * Both branches call startSave, so TaskLogIn receives the edited fields either way.
   */
  static <T extends MLUser> Command logIn(T user, LogInCallback callback) {
    Validator.assertNotNull(user, "User");
    if (user.getLinkedServiceNames().isEmpty()) {
      Validator.assertNotNull(user.getUserName(), "Username");
      Validator.assertNotNull(user.getPassword(), "Password");
    }

    String route;
    JSONObject credentials = null;
    if (user.getLinkedServiceNames().isEmpty()) {
      /**
       * 使用用户名和密码登录时，创建登录路由，用户名和密码放在请求体中，不进URL
       */
      route = "login";
      // The installation id goes into the credentials, and also into jsonParams as an array; only
      // one of the two bodies is sent.
      String installationId = MLInstallation.getCurrentInstallationId();
      credentials = new JSONDelegate().putAlways("username", user.getUserName())
              .putAlways("password", user.getPassword())
              .putAlways("installationId", installationId).build();
    } else {
      route = "users";
    }

    String path = String.format("%s/%s", DalvoMex.restApiUrl, route);
    int method = MLRequest.POST;
    // 请求参数
    // 获取请求参数，挑选出数据编辑过的参数
    Map<String, FieldOperation> params = user.startSave();
    // 编码为JSON
    JSONObject jsonParams = user.toJSONObjectForSaving(params, PointerEncodingStrategy.getInstance());
    // 添加installationIds参数
    JSONArray installationIds = new JSONArray();
    installationIds.put(MLInstallation.getCurrentInstallationId());
    try {
      jsonParams.put("installationIds", installationIds);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("installationIds", e);
    }
    // 构建request对象
    MLRequest.Builder builder = new MLRequest.Builder()
            .url(path)
            .method(method)
            .headers(MLHeaders.defaultHeaders(false));

    // credentials is non-null only on the password route, so there it is sent and jsonParams is
    // built but not sent.
    builder.body(MLRequest.Body.from(credentials != null ? credentials : jsonParams));

    final MLRequest req = builder.create();
    // 包装为Command
    return new Command(req, new TaskLogIn<T>(user, params, callback));
  }

  /**
   * 创建注册请求
   *
   * @param user           注册用户对象
   * @param doneCallback   注册回调
   * @param <T>            MLUser对象
   * @return Command   通过Command
   */
  static <T extends MLUser> Command signUp(final T user,
                                                      final SignUpCallback doneCallback) {
    /**
     * 注册步骤分析
     * 1）首先判断username和password是否非空
     * 2）在注册锁内处理currentUser为匿名用户的情况
     *
     */
    Validator.assertNotNull(user, "User");
    // Both are required even when the user already has an objectId.
    Validator.assertNotNull(user.getUserName(), "Username");
    Validator.assertNotNull(user.getPassword(), "Password");

    /**
     * 处理用户匿名数据问题
     * 已有objectId时：匿名数据为JSONObject.NULL则直接保存该用户，否则视为已注册，抛出异常
     */
    synchronized (user.mutex) {
      // A user with an objectId is saved as is when its anonymous data equals JSONObject.NULL, and
      // is rejected otherwise.
      if (user.getObjectId() != null) {
        if (JSONObject.NULL.equals(user.getAnonymousData())) {
          return saveUser(user, new SaveCallback() {
            @Override
            public void done(MLException e) {
              if (doneCallback != null) {
                doneCallback.internalDone(null, e);
              }
            }
          });
        }
        throw new IllegalArgumentException("Cannot sign up a user that has already signed up.");
      }

      // A queue holding more than one entry is also rejected as already signed up.
      if (user.operationSetQueue.size() > 1) {
        throw new IllegalArgumentException("Cannot sign up a user that has already signed up.");
      }

      // Read while holding only user's mutex; current's own mutex is taken later, in the failure
      // callback.
      final MLUser current = MLUser.getCurrentUser();
      /**
       * 当前用户是匿名用户时，把注册信息合并到当前用户上并保存
       */
      if (current != null && MLAnonymousUtils.isLinked(current)) {
        // The merge needs two distinct objects, so the same instance is rejected.
        if (current == user) {
          throw new IllegalArgumentException(
                  "Attempt to merge currentUser with itself.");
        }
        user.prepareForMerge();
        current.prepareForMerge();

        // 保存旧的匿名数据、用户名和密码，注册失败时用于恢复
        final JSONObject oldAnonymousData =
                current.getAnonymousData();
        final String oldUsername = current.getUserName();
        final String oldPassword = current.getPassword();

        // current takes user's data, username and password, and user's changes are then cleared,
        // so only current is sent to the server.
        current.mergeFrom(user);
        current.setUserName(user.getUserName());
        current.setPassword(user.getPassword());

        user.resetChanges();
        // Returns here, so the plain sign-up request below is built only when there is no
        // anonymous current user.
        return saveUser(current, new SaveCallback() {
          @Override
          public void done(MLException e) {
            if (e != null) {
              // 如果注册失败，就要恢复匿名用户数据
              synchronized (current.mutex) {
                // Only non-null old values are put back, so a null old username or password stays
                // replaced; the anonymous data is restored either way.
                if (null != oldUsername) {
                  current.setUserName(oldUsername);
                }
                if (null != oldPassword) {
                  current.setPassword(oldPassword);
                }
                current.restoreAnonymity(oldAnonymousData);
              }
            } else {
              // On success, user drops its password, copies current's state and is stored as the
              // current user, so both objects describe the saved account.
              user.setPassword(null);
              user.copyFrom(current);
              // 更新当前用户
              user.saveCurrentUser();
            }
            if (doneCallback != null) {
              doneCallback.internalDone(null, e);
            }
          }
        });
      }
    }

    /**当前用户不是匿名用户，创建一个新用户*/

    // 创建方式为post
    String path = String.format("%s/users", DalvoMex.restApiUrl);
    int method = MLRequest.POST;

    // POST具体请求参数
    // 获取请求参数，挑选出数据编辑过的参数
    Map<String, FieldOperation> params = user.startSave();
    // 编码为JSON
    JSONObject jsonParams = user.toJSONObjectForSaving(params, PointerEncodingStrategy.getInstance());
    // 添加installationIds参数
    JSONArray installationIds = new JSONArray();
    installationIds.put(MLInstallation.getCurrentInstallationId());
    try {
      // The password is added explicitly, on top of whatever startSave collected.
      jsonParams.put("password", user.getPassword());
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("password", e);
    }
    try {
      jsonParams.put("installationIds", installationIds);
    } catch (JSONException e) {
      throw MLExceptionHandler.encodeJsonError("installationIds", e);
    }
    // 构建request对象
    MLRequest.Builder requestBuilder = new MLRequest.Builder()
            .url(path).method(method)
            .body(MLRequest.Body.from(jsonParams))
            .headers(MLHeaders.defaultHeaders(false));

    final MLRequest req = requestBuilder.create();

    // TaskSignUp receives the same params that startSave returned above.
    return new Command(req, new TaskSignUp(user, params, doneCallback));

  }

  /**
   * 创建应用会话登录请求
   *
   * @param sessionToken 会话token
   * @param callback     登录回调
   * @param <T>          MLUser对象
   * @return Command 通过Command
   */
  static <T extends MLUser> Command logInWithSessionToken(final String sessionToken,
                                                                     final LogInCallback callback) {
    // A null or empty token fails before any request is built.
    if (TextUtils.isEmpty(sessionToken)) {
      throw MLExceptionHandler.notAuthenticated();
    }

    // GET 请求 /me
    // 创建GET请求的URI地址
    String route = "me";
    String path = String.format("%s/%s", DalvoMex.restApiUrl, route);
    int method = MLRequest.GET;
    // 创建Header
    Map<String, String> headers = MLHeaders.defaultHeaders(false);
    // The token authenticates this GET through the headers alone; the request has no body.
    MLHeaders.signSessionToken(headers, sessionToken);
    // 构建request对象
    final MLRequest req = new MLRequest.Builder()
            .url(path)
            .method(method)
            .headers(headers)
            .create();
    // 包装为Command
    // 设置用户对象
    MLUser user = new MLUser();

    // A new MLUser holding only the token is passed to TaskLogIn with null params, since no fields
    // were edited.
    user.setSessionToken(sessionToken);
    return new Command(req, new TaskLogIn<T>(user, null, callback));
  }


  /**
   * 创建请求重置密码请求
   * POST请求 /requestPasswordReset
   * POST data的content-type为 application/json
   * {
   * "email": "..."
   * }
   * @param email    用户邮箱
   * @param callback 发送重置密码邮箱回调
   */
  static <T extends MLUser> Command requestPasswordReset(
          String email, RequestPasswordResetCallback callback) {
    // Uses TaskChangePsw, as do requestEmailVerify and changePassword; all three send a
    // single-field body.
    Validator.assertNotNull(email, "Email");
    // 请求路由
    String route = "requestPasswordReset";
    String path = String.format("%s/%s", DalvoMex.restApiUrl, route);
    int method = MLRequest.POST;
    // 请求参数
    JSONObject params = new JSONDelegate()
            .putAlways("email", email)
            .build();
    // 创建请求
    final MLRequest req = new MLRequest.Builder()
            .url(path).method(method).body(MLRequest.Body.from(params))
            .headers(MLHeaders.defaultHeaders(false))
            .create();
    // 封装到Command中
    return new Command(req, new TaskChangePsw(callback));
  }


  /**
   * 创建用户邮箱验证请求
   * POST请求 /requestEmailVerify
   * POST data
   * {
   * "email": "..."
   * }
   * @param email    用户邮箱
   * @param callback 验证邮箱回调
   */
  static Command requestEmailVerify(String email, RequestEmailVerifyCallback callback) {
    Validator.assertNotNull(email, "Email");
    // 请求路由
    String route = "requestEmailVerify";
    String path = String.format("%s/%s", DalvoMex.restApiUrl, route);
    int method = MLRequest.POST;
    // 请求参数
    JSONObject params = new JSONDelegate()
            .putAlways("email", email)
            .build();
    // 创建请求
    final MLRequest req = new MLRequest.Builder()
            .url(path).method(method).body(MLRequest.Body.from(params))
            .headers(MLHeaders.defaultHeaders(false))
            .create();
    // 封装到Command中
    return new Command(req, new TaskChangePsw(callback));

  }

  /**
   * 创建检查密码正确性的请求
   * POST请求 /users/checkPassword
   * POST data:{"username":"user1","password":"123456"}
   * @param username 用户名
   * @param password 密码
   * @param callback 检查回调
   * @return Command
   */
  static Command checkPassword(String username, String password,
                                          CheckPasswordCallback callback) {
    // The password is sent in plain form in the body, and the reply goes to TaskSingleSuccess, as
    // in validateUsername.
    Validator.assertNotNull(username, "Username");
    Validator.assertNotNull(password, "Password");
    // 请求路由
    String route = "users/checkPassword";
    String path = String.format("%s/%s", DalvoMex.restApiUrl, route);
    int method = MLRequest.POST;
    // 请求参数
    JSONObject params = new JSONDelegate()
            .putAlways("username", username)
            .putAlways("password", password)
            .build();

    // 创建请求
    final MLRequest req = new MLRequest.Builder()
            .url(path).method(method).body(MLRequest.Body.from(params))
            .headers(MLHeaders.defaultHeaders(false)).create();
    // 封装到Command中
    return new Command(req, new TaskSingleSuccess(callback));
  }


  /**
   * 创建用户名检测请求
   * POST请求 /users/validate
   * POST data:{"username": "example"}
   * @param username 用户名
   * @param callback 检测回调
   * @return Command
   */
  static Command validateUsername(String username, ValidateUsernameCallback callback) {
    Validator.assertNotNull(username, "Username");
    // 请求路由
    String route = "users/validate";
    String path = String.format("%s/%s", DalvoMex.restApiUrl, route);
    int method = MLRequest.POST;
    // 请求参数
    JSONObject params = new JSONDelegate()
            .putAlways("username", username)
            .build();
    // 创建请求
    final MLRequest req = new MLRequest.Builder()
            .url(path).method(method).body(MLRequest.Body.from(params))
            .headers(MLHeaders.defaultHeaders(false)).create();
    // 封装到Command中
    return new Command(req, new TaskSingleSuccess(callback));
  }


  /**
   * 创建改密码请求
   * PUT请求 /classes/_User/{user_id}
   * 请求参数
   * {"password":"654321"}
   * @param user     用户
   * @param callback 回调
   * @return Command http请求对象
   */
  static Command changePassword(MLUser user, ChangePasswordCallback callback) {
    // 用户参数非空检查
    Validator.assertNotNull(user, "user");
    // Id非空检查
    if (TextUtils.isEmpty(user.getObjectId())) {
      // Uses PUT on the class route rather than the users route, with only the password in the
      // body and defaultHeaders(true), unlike the other builders here.
      throw MLExceptionHandler.missingObjectId();
    }
    // 路由
    String path = String.format("%s/classes/%s/%s", DalvoMex.restApiUrl, user.getClassName(),
            user.getObjectId());
    // 请求Method
    int method = MLRequest.PUT;
    // 请求参数
    JSONObject params = new JSONDelegate().putAlways("password", user.getPassword()).build();
    // 创建请求
    final MLRequest req = new MLRequest.Builder()
            .url(path).method(method).body(MLRequest.Body.from(params))
            .headers(MLHeaders.defaultHeaders(true)).create();
    // 封装到Command中
    return new Command(req, new TaskChangePsw(callback));

  }

  /**
   * Checks run in this order: non-null user, objectId, authentication, then validateDelete. The
   * request is then signed with the user's session token.
   */
  static Command deleteUser(MLUser user, DeleteCallback callback) {
    Validator.assertNotNull(user, "user");

    if (TextUtils.isEmpty(user.getObjectId())) {
      throw MLExceptionHandler.missingObjectId();
    }

    if (!user.isAuthenticated()) {
      throw MLExceptionHandler.notAuthenticated();
    }

    user.validateDelete();

    // 路由
    String path = String.format("%s/users/%s", DalvoMex.restApiUrl, user.getObjectId());
    // 构建request对象
    MLRequest req = new MLRequest.Builder()
            .url(path)
            .method(MLRequest.DELETE)
            .headers(MLHeaders.defaultHeaders(user.getSessionToken()))
            .create();
    // 包装为Command
    return new Command(req, new TaskDelete(user, callback)) {
      @Override
      public JSONObject validateResult(JSONObject json) throws MLException {
        JSONObject ret = super.validateResult(json);
        // A reply with number 0 counts as a failed delete. A reply without number passes with
        // whatever the base validation returned.
        if (json.has("number")) {
          int number = json.optInt("number");
          if (number == 0) {
            throw MLExceptionHandler.deleteFailed();
          }
        }
        return ret;
      }
    };
  }


  /**
   * 保存用户到服务器端。
   */
  static Command saveUser(final MLUser user, final SaveCallback callback) {

    /**
     * 校验是否MLUser，是否登录
     */

    Validator.assertNotNull(user, "user");
    // Authentication is checked before beforeSave runs, so an unauthenticated user is not touched.
    if (!user.isAuthenticated()) {
      throw MLExceptionHandler.notAuthenticated();
    }

    user.beforeSave();

    // A user with no edits gets Command.idle with the callback instead of a save request.
    if (!user.isDirty()) {
      return Command.idle(callback, null, null);
    }

    user.validateSave();

    // An existing user is saved to users/<objectId> and a new one to users; both requests carry
    // the user's session token.
    if (null != user.getObjectId()) {
      return DataCommandCreator.internalConstructSave("users/" + user.getObjectId(), user.getSessionToken(),
              user,
              callback);
    } else {
      return DataCommandCreator.internalConstructSave("users", user.getSessionToken(), user, callback);
    }
  }

}
