/*
 * Handles Weibo sign-in. At construction it picks one adapter: the Weibo SDK's single-sign-on
 * flow, or an in-app web OAuth dialog. Authorize, restore, deauthorize, token requests and
 * activity results are all passed to that adapter. Both adapters write the token, expiry, user id
 * and refresh token into the shared WeiboPlatform, which getAuthData turns back into JSON under
 * the same keys restoreAuthentication reads. In the web flow, getAuthorizeUrl creates a state
 * value that the dialog's redirect must echo. Only then is the code exchanged for a token on a
 * background executor, and the outcome is posted back to the worker thread.
 */
package com.dalvomex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalvomex.exception.MLOAuthException;
import com.dalvomex.external.social.common.AuthenticationProvider;
import com.dalvomex.external.social.common.OAuthDialog;
import com.dalvomex.external.social.common.Platform;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most public methods read or write platform, so setContext or restoreAuthentication must have
 * created it before authorize, getAccessToken or getAuthorizeUrl run.
 */
public class WeiboProvider extends AuthenticationProvider {
  /**
   * Shared by both adapters and by getAuthData, so a token saved by one path is the one the others
   * read.
   */
  private WeiboPlatform platform;
  private List<String> scopes;

  private String appKey;
  private String appSecret;
  private Context context;
  /**
   * Holds the web token exchange so cancelling the dialog can interrupt it, and is replaced on
   * each exchange.
   */
  private Future pendingRequest;
  private ProviderAdapter adapter;
  private final SecureRandom random = new SecureRandom();
  /**
   * Replaced on every getAuthorizeUrl call, and compared against the state returned by the web
   * dialog's redirect.
   */
  private String authState;
  /**
   * Left null to use the default redirect page returned by getRedirectUrl.
   */
  String redirectUrl;
  /**
   * These four keys are both written by getAuthData and matched by restoreAuthentication, so saved
   * data restores into the same platform fields.
   */
  public static final String REST_ACCESS_TOKEN = "access_token";
  public static final String REST_REFRESH_TOKEN = "refresh_token";
  public static final String REST_EXPIRES = "expires_in";
  public static final String REST_ID = "uid";

  /**
   * Leaves platform null until setContext or restoreAuthentication creates it.
   */
  WeiboProvider(String appKey, String appSecret) {
    this(null, appKey, appSecret);
  }

  WeiboProvider(Context context, String appKey, String appSecret) {
    this.appKey = appKey;
    this.appSecret = appSecret;
    // Prefer the Weibo SDK when it is on the classpath, otherwise fall back to the web flow
    try {
      // Loading the class by name throws ClassNotFoundException when the SDK is absent, which
      // selects the web adapter.
      Class.forName("com.sina.weibo.sdk.auth.AuthInfo");
      adapter = new SsoAdapter();
      MLLog.d("ML[WeiboProvider]", "Using weibo sdk request.");
    } catch (ClassNotFoundException e) {
      adapter = new WebAdapter();
      MLLog.d("ML[WeiboProvider]", "Using internal weibo request");
    }
    // With no context the platform is not built here, and the app key and secret reach it only
    // when setContext is called later.
    if (context == null) return;
    setContext(context);

  }

  @Override
  public Platform getPlatform() {
    return platform;
  }

  public void setScopes(List<String> scopes) {
    this.scopes = scopes;
  }

  @Override
  public void authorize(AuthenticationCallback callback) {
    adapter.authorize(callback);
  }

  @Override
  public boolean restoreAuthentication(JSONObject authData) {
    return adapter.restoreAuthentication(authData);
  }

  @Override
  public void deauthorize() {
    adapter.deauthorize();
  }

  @Override
  public String getAuthType() {
    return "weibo";
  }

  @Override
  public String getAuthorizeUrl() {
    // The state value is random and kept, so the web flow accepts only the redirect that carries it
    // back; buildScopeParam appends nothing when no scopes are set.
    authState = new BigInteger(130, random).toString(32);
    // For example, with scopes email and all, the URL ends in response_type=code&scope=email,all.
    return String.format("https://open.weibo.cn/oauth2/authorize?client_id=%s&redirect_uri=%s&state=%s&display=mobile&response_type=code%s",
        platform.getAppKey(), getRedirectUrl(), authState, buildScopeParam());
  }

  @Override
  public String getRedirectUrl() {
    return redirectUrl != null ? redirectUrl : "https://api.weibo.com/oauth2/default.html";
  }

  /**
   * Joins scopes with commas after a "&scope=" prefix, so null scopes add nothing to the URL, and
   * email then direct_messages_read gives "&scope=email,direct_messages_read".
   */
  private String buildScopeParam() {
    if (scopes == null) return "";
    StringBuilder buffer = new StringBuilder();
    // The flag puts a comma before every item except the first, so there is no leading comma.
    boolean first = true;
    for (String s : scopes) {
      if (!first) buffer.append(",");
      else first = false;
      buffer.append(s);
    }
    return "&scope=" + buffer.toString();
  }


  /**
   * Scope names that callers pass to setScopes, and that both adapters send to Weibo comma-joined.
   */
  public final static class Scope {
    /**
     * 全部权限
     */
    public final static String ALL = "all";
    /**
     * 邮箱地址
     */
    public final static String EMAIL = "email";
    /**
     * 私信写权限
     */
    public final static String DIRECT_MESSAGES_WRITE = "direct_messages_write";
    /**
     * 私信读权限
     */
    public final static String DIRECT_MESSAGES_READ = "direct_messages_read";
    /**
     * 邀请权限
     */
    public final static String INVITATION_WRITE = "invitation_write";
    /**
     * 关注分组读权限
     */
    public final static String FRIENDSHIPS_GROUPS_READ = "friendships_groups_read";
    /**
     * 关注分组写权限
     */
    public final static String FRIENDHSHIPS_GROUPS_WRITE = "friendships_groups_write";
    /**
     * 提到我的微博读权限
     */
    public final static String STATUSES_TO_ME_READ = "statuses_to_me_read";
    /**
     * 关注应用官方微博权限
     */
    public final static String FOLLOW_APP_OFFICIAL_MICROBLOG = "follow_app_official_microblog";
  }
  @Override
  public String getAccessToken() {
    // Reads from platform, which is null until setContext or restoreAuthentication has run.
    return platform.getAccessToken();
  }

  @Override
  public String getAccessTokenUrl(Map<String, String> params) {
    // The token endpoint is fixed, and the params are not used to build it.
    return "https://api.weibo.com/oauth2/access_token";
  }

  @Override
  public void requestAccessToken(Map<String, String> params, AuthenticationCallback callback) {
    adapter.requestAccessToken(params, callback);
  }

  @Override
  public JSONObject getAuthData() {
    JSONObject data = new JSONObject();
    // Without a platform there is nothing to save, so an empty object is returned rather than
    // null.
    if (platform == null) return data;
    try {
      data.put(REST_ACCESS_TOKEN, platform.getAccessToken());
      data.put(REST_ID, platform.getPlatformId());
      data.put(REST_EXPIRES, platform.getExpires());
      // A missing refresh token is left out of the JSON instead of being written as a null value.
      if (platform.getRefreshToken() != null) {
        data.put(REST_REFRESH_TOKEN, platform.getRefreshToken());
      }
    } catch (JSONException e) {
      // The JSONException is wrapped in an unchecked exception so that callers of getAuthData need
      // not handle it.
      throw new RuntimeException(e);
    }
    return data;
  }

  /**
   * An existing platform is kept and only given the new context, so tokens it already holds
   * survive. The key and secret are only overwritten when they are non-empty.
   */
  public void setContext(Context context) {
    if (platform == null) {
      platform = new WeiboPlatform(context);
    } else {
      platform.setContext(context);
    }
    this.context = context;

    if (!TextUtils.isEmpty(appKey)) {
      platform.setAppKey(appKey);
    }
    if (!TextUtils.isEmpty(appSecret)) {
      platform.setAppSecret(appSecret);
    }
  }

  /**
   * Web flow: an OAuthDialog loads the authorize URL, the redirect gives a code and state, and a
   * POST then exchanges the code for a token.
   */
  class WebAdapter extends ProviderAdapter {
    @Override
    public void authorize(final AuthenticationCallback callback) {
      // These are the redirect parameters the dialog is asked to pick out and hand to onFinish.
      List<String> responseType = new ArrayList<>();
      responseType.add("code");
      responseType.add("state");
      // Calling getAuthorizeUrl here creates a fresh authState before the dialog opens, so the
      // check in onFinish compares against this attempt.
      OAuthDialog dialog = new OAuthDialog(context, responseType, getAuthorizeUrl(), getRedirectUrl(), new OAuthDialog.FlowResultHandler() {
        public void onFinish(Map<String, String> params) {
          // A redirect without this log-in's state, such as a forged one, is refused.
          if (!authState.equals(params.get("state"))) {
            callback.onError(new MLOAuthException("Authorization state does not match."));
            return;
          }
          // The dialog yields the authorization code; the token exchange happens in a second
          // request.
          WebAdapter.this.requestAccessToken(params, callback);
        }

        // The failing URL is appended to the message so the error shows where the dialog stopped.
        public void onError(int code, String message, String url) {
          String errMsg = message + "\nfail on url: " + url;
          Exception e = new Exception(errMsg);
          callback.onError(e);
        }

        // The pending exchange is cancelled and the request state ended before the caller hears of
        // the cancel.
        public void onCancel() {
          cancelPendingRequest();
          endRequest();
          callback.onCancel();
        }
      });
      dialog.show();
    }

    @Override
    public void requestAccessToken(final Map<String, String> params, final AuthenticationCallback callback) {
      String code = params.get("code");

      final Map<String, String> map = new HashMap<>();
      map.put("code", code);
      // The app secret goes in the POST body together with the code, the grant type and the same
      // redirect URI used for authorizing.
      map.put("client_id", platform.getAppKey());
      map.put("client_secret", platform.getAppSecret());
      map.put("grant_type", "authorization_code");
      map.put("redirect_uri", getRedirectUrl());

      // Every outcome below, whether success, error response or exception, calls endRequest to
      // balance this call.
      beginRequest(context, callback);

      // Runs off the calling thread, and the future is kept so onCancel can interrupt it.
      pendingRequest = DalvoMex.cloudDataService.submit(new Runnable() {
        @Override
        public void run() {
          try {
            MLRequest request = new MLRequest.Builder(getAccessTokenUrl(params))
                .method(MLRequest.POST)
                .body(MLRequest.Body.from(map))
                .build();

            MLClient client = MLClient.newClient();
            MLResponse response = client.execute(request);
            final JSONObject object = response.parseResponse(JSONObject.class);
            // Success is decided only by the presence of access_token, and missing fields fall
            // back to optString's and optLong's defaults.
            if (object.has("access_token")) {
              String accessToken = object.optString("access_token");
              long expires = object.optLong("expires_in");
              String userId = object.optString("uid");
              platform.setAccessToken(accessToken);
              platform.setExpires(expires);
              platform.setPlatformId(userId);
              // Results are posted to the worker thread so the callback never runs on the executor
              // thread.
              DalvoMex.workerThread.post(new Runnable() {
                @Override
                public void run() {
                  endRequest();
                  callback.onSuccess();
                }
              });
            } else {
              DalvoMex.workerThread.post(new Runnable() {
                @Override
                public void run() {
                  endRequest();
                  // For example, a body with error "invalid_grant" and error_code 21325 gives an
                  // MLOAuthException carrying that code and message, while a body with neither
                  // field gives a bare Exception.
                  if (object.has("error")) {
                    callback.onError(new MLOAuthException(object.optInt("error_code"), object.optString("error")));
                  } else {
                    callback.onError(new Exception());
                  }
                }
              });
            }

          } catch (final Exception e) {
            DalvoMex.workerThread.post(new Runnable() {
              @Override
              public void run() {
                endRequest();
                callback.onError(e);
              }
            });
          }
        }
      });
    }

    /**
     * For example, {"access_token":"a","uid":"42","expires_in":3600,"name":"x"} sets the token, id
     * and expiry, and stores name through addInfo.
     */
    @Override
    public boolean restoreAuthentication(JSONObject authData) {
      if (platform == null) {
        platform = new WeiboPlatform(null);
      }
      // Null or empty data is treated as signed out: tokens are cleared and true is returned.
      if (authData == null || authData.length() == 0) {
        deauthorize();
        return true;
      }
      try {
        Iterator<String> keys = authData.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          if (REST_ACCESS_TOKEN.equals(key)) {
            platform.setAccessToken(authData.getString(REST_ACCESS_TOKEN));
          } else if (REST_EXPIRES.equals(key)) {
            platform.setExpires(authData.getLong(REST_EXPIRES));
          } else if (REST_ID.equals(key)) {
            platform.setPlatformId(authData.getString(REST_ID));
          } else if (REST_REFRESH_TOKEN.equals(key)) {
            platform.setRefreshToken(authData.getString(REST_REFRESH_TOKEN));
          } else {
            platform.addInfo(key, authData.getString(key));
          }
        }
      } catch (JSONException e) {
        return false;
      }
      return true;
    }

    @Override
    public void deauthorize() {
      // Clears the token, expiry and refresh token but leaves the user id and any extra info on
      // the platform.
      platform.setAccessToken(null);
      platform.setExpires(0L);
      platform.setRefreshToken(null);
    }
  }

  // Authorizes through the Weibo SDK's SSO flow
  class SsoAdapter extends ProviderAdapter {
    /**
     * Kept so onActivityResult can hand the SDK's result back to the handler that started sign-in.
     */
    private SsoHandler ssoHandler;
    @Override
    public void authorize(final AuthenticationCallback callback) {
      // The same scopes as the web URL, comma-joined without the "&scope=" prefix, and an empty
      // string when none are set.
      AuthInfo authInfo = new AuthInfo(context, appKey, getRedirectUrl(), scopes == null ? "" : TextUtils.join(",", scopes));

      // The context must be an Activity here, or the cast throws ClassCastException.
      ssoHandler = new SsoHandler((Activity) context, authInfo);
      ssoHandler.authorize(new WeiboAuthListener() {
        @Override
        public void onComplete(Bundle bundle) {
          // The SDK parses the token, refresh token, uid and expiry from the result bundle.
          Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);
          if (token.isSessionValid()) {
            platform.setAccessToken(token.getToken());
            platform.setRefreshToken(token.getRefreshToken());
            platform.setPlatformId(token.getUid());
            platform.setExpires(token.getExpiresTime());
            callback.onSuccess();
          } else if (bundle.containsKey("code")) {
            String code = bundle.getString("code");
            callback.onError(new MLOAuthException(Integer.valueOf(code), "OAuth failed."));
          }
        }

        @Override
        public void onWeiboException(WeiboException e) {
          callback.onError(e);
        }

        @Override
        public void onCancel() {
          callback.onCancel();
        }
      });
    }

    @Override
    public void requestAccessToken(Map<String, String> params, AuthenticationCallback callback) {
    }

    @Override
    public boolean restoreAuthentication(JSONObject authData) {
      if (platform == null) {
        platform = new WeiboPlatform(null);
      }
      // Same rule as the web adapter: empty or null data signs out and reports success.
      if (authData == null || authData.length() == 0) {
        deauthorize();
        return true;
      }
      try {
        Iterator<String> keys = authData.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          if (REST_ACCESS_TOKEN.equals(key)) {
            platform.setAccessToken(authData.getString(REST_ACCESS_TOKEN));
          } else if (REST_EXPIRES.equals(key)) {
            platform.setExpires(authData.getLong(REST_EXPIRES));
          } else if (REST_ID.equals(key)) {
            platform.setPlatformId(authData.getString(REST_ID));
          } else if (REST_REFRESH_TOKEN.equals(key)) {
            platform.setRefreshToken(authData.getString(REST_REFRESH_TOKEN));
          } else {
            platform.addInfo(key, authData.getString(key));
          }
        }
      } catch (JSONException e) {
        return false;
      }
      return true;
    }

    @Override
    public void deauthorize() {
      platform.setAccessToken(null);
      platform.setExpires(0L);
      platform.setRefreshToken(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Forwarded from the host Activity's onActivityResult. A result that comes before authorize
      // has created the handler is not a sign-in result and is ignored.
      if (ssoHandler != null) {
        ssoHandler.authorizeCallBack(requestCode, resultCode, data);
      }
    }


  }

  /**
   * The host Activity must forward its results here for the SDK flow to finish. The call goes to
   * whichever adapter was picked.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    adapter.onActivityResult(requestCode, resultCode, data);
  }

  private void cancelPendingRequest() {
    // Cancelling with interrupt stops a running exchange, and nothing happens when no exchange has
    // been submitted.
    if (pendingRequest != null) pendingRequest.cancel(true);
  }

}
