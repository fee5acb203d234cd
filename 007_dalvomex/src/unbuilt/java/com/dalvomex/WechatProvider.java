/*
 * Runs the Wechat OAuth sign-in and keeps the resulting tokens in a WechatPlatform. authorize
 * sends a SendAuth request with a fresh random state. The host forwards the SDK's reply intents
 * through onCreate or onNewIntent to handleIntent, which calls onResp. onResp checks the state,
 * then requestAccessToken trades the code for tokens on a single background thread and reports to
 * the stored callback on the UI executor. restoreAuthentication and getAuthData convert between
 * the platform fields and the JSON keys access_token, refresh_token, openid and expires_in.
 */
package com.dalvomex;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLOAuthException;
import com.dalvomex.external.social.common.AuthenticationProvider;
import com.dalvomex.external.social.common.Platform;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the Wechat SDK to DalvoMex authentication. The platform is created lazily by setContext
 * or restoreAuthentication. authorize() needs setContext first, because wxApi is built there.
 */
public class WechatProvider extends AuthenticationProvider implements IWXAPIEventHandler {
  private static final SecureRandom RANDOM = new SecureRandom();
  private String appId;
  private String appSecret;
  /**
   * Set by each authorize call and later used by onResp, so only the latest caller hears the
   * result.
   */
  private AuthenticationCallback callback;
  private WechatPlatform platform;
  private Context context;
  private IWXAPI wxApi;
  /**
   * A single thread, so token exchanges run one at a time in submission order.
   */
  private ExecutorService executor;
  /**
   * State of the outstanding authorize request; onResp clears it when it checks an OK SendAuth
   * reply.
   */
  private String pendingState;

  WechatProvider(String appId, String appSecret) {
    this(null, appId, appSecret);
  }

  WechatProvider(Context context, String appId, String appSecret) {
    this.executor = Executors.newSingleThreadExecutor();
    this.appId = appId;
    this.appSecret = appSecret;
    // Without a context, platform and wxApi stay null until setContext runs.
    if (context == null) return;
    setContext(context);
  }

  @Override
  public Platform getPlatform() {
    return platform;
  }

  @Override
  public void authorize(AuthenticationCallback callback) {
    this.callback = callback;
    // The callback is stored before this check, so a missing app is reported without any request
    // being sent.
    if (!wxApi.isWXAppInstalled()) {
      callback.onError(new MLOAuthException("Wechat is not installed."));
      return;
    }
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    // Stored before sending so onResp can compare the returned state; a second authorize replaces
    // the first one's state.
    pendingState = newState();
    req.state = pendingState;
    wxApi.sendReq(req);
  }

  private static String newState() {
    // Each of the 16 bytes becomes two hex digits, giving 32 characters; the & 0xff turns byte -1
    // into 255, which prints as "ff" rather than a sign-extended value.
    byte[] bytes = new byte[16];
    RANDOM.nextBytes(bytes);
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  @Override
  public boolean restoreAuthentication(JSONObject authData) {
    // Restoring may come before setContext, so the platform is made with no context, and only
    // setContext copies appId and appSecret into it.
    if (platform == null) {
      platform = new WechatPlatform(null);
    }
    // Null or empty auth data means signed out: only the token and expiry are cleared, and the
    // call still reports success.
    if (authData == null || authData.length() == 0) {
      deauthorize();
      return true;
    }
    try {
      Iterator<String> keys = authData.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if ("access_token".equals(key)) {
          platform.setAccessToken(authData.getString("access_token"));
        } else if ("expires_in".equals(key)) {
          platform.setExpires(authData.getLong("expires_in"));
        } else if ("openid".equals(key)) {
          platform.setPlatformId(authData.getString("openid"));
        } else if ("refresh_token".equals(key)) {
          platform.setRefreshToken(authData.getString("refresh_token"));
        } else {
          // Keys other than the four token fields are kept as strings in the platform's extra
          // info.
          platform.addInfo(key, authData.getString(key));
        }
      }
    } catch (JSONException e) {
      // A JSONException stops the loop part way; fields that were already set stay set.
      return false;
    }
    return true;
  }

  @Override
  public void deauthorize() {
    // Relies on platform existing; restoreAuthentication creates it before calling here.
    platform.setAccessToken(null);
    platform.setExpires(0);
  }

  @Override
  public String getAuthType() {
    return "weixin";
  }

  @Override
  public String getAuthorizeUrl() {
    String url = "https://open.weixin.qq.com/connect/qrconnect" +
        "?appid=%s" +
        "&redirect_uri=%s" +
        "&state=%s" +
        "&response_type=code" +
        "&scope=snsapi_login" +
        "#wechat_redirect";
    // The placeholders are filled in order: app id, redirect URL, then a random state that can't
    // be guessed.
    return String.format(url, platform.getAppId(), getRedirectUrl(), newState());
  }

  @Override
  public String getRedirectUrl() {
    return "http://localhost";
  }

  @Override
  public String getAccessToken() {
    return platform.getAccessToken();
  }

  @Override
  public String getAccessTokenUrl(Map<String, String> parsedValues) {
    String accessTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token";
    String code = parsedValues.get("code");
    Map<String, String> params = new HashMap<String, String>();
    params.put("code", code);
    params.put("appid", platform.getAppId());
    params.put("secret", platform.getAppSecret());
    params.put("grant_type", "authorization_code");

    // Pairs follow HashMap iteration order, which is unspecified, and each value is appended as it
    // is.
    String tokenUrl = accessTokenUrl + "?";
    int count = 0;
    for (Map.Entry<String, String> param : params.entrySet()) {
      // The post-increment adds '&' before every pair but the first, so four params give three
      // separators.
      if (count++ != 0) tokenUrl += "&";
      tokenUrl += param.getKey() + "=" + param.getValue();
    }
    return tokenUrl;
  }

  @Override
  public void requestAccessToken(final Map<String, String> params, final AuthenticationCallback callback) {
    // Every branch below calls finishRequest on the UI executor before the callback, which pairs
    // it with this start.
    startRequest(context, callback);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          String url = getAccessTokenUrl(params);
          MLRequest request = new MLRequest.Builder(url).build();
          final JSONObject response = MLClient.newClient()
              .execute(request)
              .parseResponse(JSONObject.class);
          // A response that contains access_token counts as success; the platform fields are
          // written on the worker thread before the UI callback runs.
          if (response.has("access_token")) {
            String accessToken = response.optString("access_token");
            String refreshToken = response.optString("refresh_token");
            // optLong and optString give 0 or an empty string for a missing field instead of
            // throwing.
            long expires = response.optLong("expires_in");
            String openId = response.optString("openid");
            platform.setAccessToken(accessToken);
            platform.setRefreshToken(refreshToken);
            platform.setExpires(expires);
            platform.setPlatformId(openId);
            DalvoMex.uiExecutor.execute(new Runnable() {
              @Override
              public void run() {
                finishRequest();
                callback.onSuccess();
              }
            });
          } else if (response.has("errcode")) {
            DalvoMex.uiExecutor.execute(new Runnable() {
              @Override
              public void run() {
                finishRequest();
                callback.onError(new MLException(response.optInt("errcode"), response.optString("errmsg")));
              }
            });
          } else {
            DalvoMex.uiExecutor.execute(new Runnable() {
              @Override
              public void run() {
                finishRequest();
                callback.onError(new Exception());
              }
            });
          }
        } catch (final Exception e) {
          DalvoMex.uiExecutor.execute(new Runnable() {
            @Override
            public void run() {
              finishRequest();
              callback.onError(e);
            }
          });
        }
      }
    });
  }

  @Override
  public JSONObject getAuthData() {
    JSONObject authData = new JSONObject();
    // Before setContext or restoreAuthentication there is no platform, so an empty object is
    // returned.
    if (platform == null) return authData;
    try {
      // With org.json, putting a null value removes the name, so a missing token or openid leaves
      // that key out.
      authData.put("access_token", platform.getAccessToken());
      authData.put("refresh_token", platform.getRefreshToken());
      authData.put("openid", platform.getPlatformId());
      authData.put("expires_in", platform.getExpires());
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return authData;
  }

  @Override
  public void setContext(Context context) {
    // Reuses an existing platform so tokens from restoreAuthentication survive attaching a
    // context.
    if (platform == null) {
      platform = new WechatPlatform(context);
    } else {
      platform.setContext(context);
    }
    this.context = context;
    // Only non-empty credentials overwrite the platform's values.
    if (!TextUtils.isEmpty(appId)) {
      platform.setAppId(appId);
    }
    if (!TextUtils.isEmpty(appSecret)) {
      platform.setAppSecret(appSecret);
    }
    // Each call builds and registers a new IWXAPI bound to the given context.
    wxApi = WXAPIFactory.createWXAPI(context, appId, true);
    wxApi.registerApp(appId);
  }

  public void onCreate(Intent intent) {
    // handleIntent delivers any Wechat reply in the intent to onReq or onResp on this provider.
    wxApi.handleIntent(intent, this);
  }

  public void onNewIntent(Intent intent) {
    wxApi.handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq baseReq) {
  }

  @Override
  public void onResp(BaseResp baseResp) {
    switch (baseResp.errCode) {
      case BaseResp.ErrCode.ERR_OK:
        if (baseResp instanceof SendAuth.Resp) {
          SendAuth.Resp resp = (SendAuth.Resp) baseResp;
          // Reading and clearing first means each state matches at most once: a repeated reply, or
          // one with no pending authorize, fails the check.
          String expectedState = pendingState;
          pendingState = null;
          if (expectedState == null || !expectedState.equals(resp.state)) {
            if (callback != null) {
              callback.onError(new MLOAuthException("Wechat authorization state does not match."));
            }
            break;
          }
          String code = resp.code;
          Map<String, String> parsedValues = new HashMap<>();
          parsedValues.put("code", code);
          requestAccessToken(parsedValues, callback);
        }
        break;
      case BaseResp.ErrCode.ERR_USER_CANCEL:
        if (callback != null) {
          callback.onCancel();
        }
        break;
      // Sign-in error codes other than OK and user cancel are reported through onError.
      default:
        // Only failed SendAuth replies reach the callback; failures of other response types are
        // dropped.
        if (callback != null && baseResp instanceof SendAuth.Resp) {
          callback.onError(new MLOAuthException("Wechat authorization failed: " + baseResp.errCode));
        }
        break;
    }
  }
}
