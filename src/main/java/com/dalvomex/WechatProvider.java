/*
 * Runs WeChat OAuth for the SDK's authentication framework. authorize sends a SendAuth request
 * through the WeChat API with a fresh random state. The app forwards the returning intent to
 * onCreate or onNewIntent, and handleIntent then calls onResp, which checks the state.
 * requestAccessToken exchanges the returned code for tokens on a single background thread, stores
 * them on the shared WechatPlatform and reports through the saved callback on
 * DalvoMex.workerThread. restoreAuthentication and getAuthData convert between the platform's
 * fields and the auth-data JSON. setContext must run before authorize or the intent hooks, because
 * it creates wxApi.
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

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatProvider extends AuthenticationProvider implements IWXAPIEventHandler {

  private WechatPlatform platform;
  private Context context;
  private String appId;
  private String appSecret;
  private IWXAPI wxApi;
  private AuthenticationCallback callback;
  /**
   * A single thread, so token exchanges run one at a time in the order they were submitted.
   */
  private ExecutorService executor = Executors.newSingleThreadExecutor();
  private final SecureRandom random = new SecureRandom();
  /**
   * State of the last request sent; onResp clears it, so each reply can match it at most once.
   */
  private String authState;

  WechatProvider(String appId, String appScret) {
    // Without a context, wxApi and the platform stay unset until setContext is called.
    this(null, appId, appScret);
  }

  WechatProvider(Context context, String appId, String appSecret) {
    this.appId = appId;
    this.appSecret = appSecret;
    if (context == null)
      return;
    setContext(context);
  }

  @Override
  public Platform getPlatform() {
    return platform;
  }

  @Override
  public void authorize(AuthenticationCallback callback) {
    // Kept so that onResp, which arrives later through handleIntent, can report to this caller.
    this.callback = callback;
    if (!wxApi.isWXAppInstalled()) {
      callback.onError(new MLOAuthException("Wechat is not installed."));
      return;
    }
    SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    // 130 random bits written in base 32 give at most 26 characters; onResp compares the reply's
    // state with this value.
    authState = new BigInteger(130, random).toString(32);
    req.state = authState;
    wxApi.sendReq(req);
  }

  @Override
  public boolean restoreAuthentication(JSONObject authData) {
    if (null == platform) {
      // A context-less platform lets auth data be restored before any activity has been set.
      platform = new WechatPlatform(null);
    }
    // Null or empty data means sign-out: the token and expiry are cleared and the call still
    // reports success.
    if (authData == null || authData.length() == 0) {
      deauthorize();
      return true;
    }
    try {
      for (Iterator<?> it = authData.keys(); it.hasNext();) {
        String key = (String) it.next();
        if ("access_token".equals(key)) {
          platform.setAccessToken(authData.getString("access_token"));
        } else if ("expires_in".equals(key)) {
          platform.setExpires(authData.getLong("expires_in"));
        } else if ("openid".equals(key)) {
          platform.setPlatformId(authData.getString("openid"));
        } else if ("refresh_token".equals(key)) {
          platform.setRefreshToken(authData.getString("refresh_token"));
        } else {
          // Any key other than the four token keys is kept as extra info on the platform.
          platform.addInfo(key, authData.getString(key));
        }
      }
    } catch (JSONException e) {
      // A value of the wrong type, such as a non-numeric expires_in, stops the loop, and fields
      // already set stay set.
      return false;
    }

    return true;
  }

  @Override
  public void deauthorize() {
    // Only the token and expiry are cleared; openid, refresh token and app credentials remain.
    platform.setAccessToken(null);
    platform.setExpires(0);
  }

  @Override
  public String getAuthType() {
    return "weixin";
  }

  @Override
  public String getAuthorizeUrl() {
    // Builds the QR-code login URL from the platform's app id, the fixed redirect and a new random
    // state.
    return String.format("https://open.weixin.qq.com/connect/qrconnect?appid=%s"
        + "&redirect_uri=%s"
        + "&state=%s"
        + "&response_type=code"
        + "&scope=snsapi_login#wechat_redirect", platform.getAppId(), getRedirectUrl(),
        new BigInteger(130, random).toString(32));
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
  public String getAccessTokenUrl(Map<String, String> paramsMap) {
    final String url = "https://api.weixin.qq.com/sns/oauth2/access_token";
    String code = paramsMap.get("code");
    Map<String, String> params = new HashMap<String, String>();
    params.put("code", code);
    params.put("appid", platform.getAppId());
    params.put("secret", platform.getAppSecret());
    params.put("grant_type", "authorization_code");
    // Parameters are joined in HashMap iteration order with no escaping, so a code of abc
    // contributes the part code=abc.
    String tokenUrl = url + "?";
    // The first entry gets no leading "&"; every later one does.
    boolean firstItem = true;
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (firstItem) {
        firstItem = false;
      } else {
        tokenUrl += "&";
      }
      tokenUrl += entry.getKey() + "=" + entry.getValue();
    }
    return tokenUrl;
  }

  @Override
  public void requestAccessToken(final Map<String, String> paramsMap, final AuthenticationCallback callback) {
    // Authentication is started before the request is queued, and every outcome below calls
    // endRequest on the main thread before the callback.
    beginRequest(context, callback);

    executor.execute(new Runnable() {

      @Override
      public void run() {
        final String url = getAccessTokenUrl(paramsMap);
        MLRequest request = new MLRequest.Builder().url(url).create();
        MLClient client = MLClient.newClient();
        try {
          MLResponse response = client.execute(request);
          final JSONObject responseJson = response.parseResponse(JSONObject.class);
          // An errcode in the reply becomes an MLException carrying that code and errmsg.
          if (responseJson.has("errcode")) {
            DalvoMex.workerThread.post(new Runnable() {
              @Override
              public void run() {
                endRequest();
                callback.onError(new MLException(responseJson.optInt("errcode"), responseJson
                    .optString("errmsg")));
              }
            });
            return;
          }
          // Only a reply carrying access_token is a success; one with neither token nor errcode
          // becomes a plain Exception.
          if (!responseJson.has("access_token")) {
            DalvoMex.workerThread.post(new Runnable() {
              @Override
              public void run() {
                endRequest();
                callback.onError(new Exception());
              }
            });
            return;
          }
          // keep the issued tokens on the platform
          platform.setAccessToken(responseJson.optString("access_token"));
          platform.setRefreshToken(responseJson.optString("refresh_token"));
          platform.setPlatformId(responseJson.optString("openid"));
          // optLong yields 0 when expires_in is absent.
          platform.setExpires(responseJson.optLong("expires_in"));
          DalvoMex.workerThread.post(new Runnable() {
            @Override
            public void run() {
              endRequest();
              callback.onSuccess();
            }
          });
        } catch (MLException e) {
          // An MLException here is reported as a new, empty Exception.
          DalvoMex.workerThread.post(new Runnable() {
            @Override
            public void run() {
              endRequest();
              callback.onError(new Exception());
            }
          });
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

  @Override
  public JSONObject getAuthData() {
    JSONObject authData = new JSONObject();
    // Without a platform an empty object is returned instead of throwing.
    if (platform == null)
      return authData;
    try {
      authData.put("access_token", platform.getAccessToken());
      authData.put("refresh_token", platform.getRefreshToken());
      authData.put("openid", platform.getPlatformId());
      authData.put("expires_in", platform.getExpires());
    } catch (JSONException e) {
      // never happen
      throw new RuntimeException(e);
    }
    return authData;
  }

  public void setContext(Context context) {
    // The first call creates the platform; later calls retarget it and keep its tokens.
    if (platform == null) {
      platform = new WechatPlatform(context);
    } else {
      platform.setContext(context);
    }
    this.context = context;
    // An empty app id or secret leaves the platform's current value in place.
    if (!TextUtils.isEmpty(this.appId))
      platform.setAppId(this.appId);
    if (!TextUtils.isEmpty(this.appSecret))
      platform.setAppSecret(this.appSecret);
    // A new API handle is created and registered with the app id on every call.
    wxApi = WXAPIFactory.createWXAPI(context, this.appId, true);
    wxApi.registerApp(this.appId);
  }

  public void onCreate(Intent intent) {
    // Passes this provider as the handler so the SDK's reply reaches onResp.
    wxApi.handleIntent(intent, this);
  }

  public void onNewIntent(Intent intent){
    wxApi.handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq req) {
  }

  @Override
  public void onResp(BaseResp resp) {
    Map<String, String> authResult = new HashMap<String, String>();
    switch (resp.errCode) {
      case BaseResp.ErrCode.ERR_OK:
        // Successful replies of other request types are ignored.
        if (resp instanceof SendAuth.Resp) {
          final SendAuth.Resp authResp = (SendAuth.Resp) resp;
          // The state is read and cleared before comparing, so a second reply carrying the same
          // state fails the check.
          final String expectedState = authState;
          authState = null;
          if (expectedState == null || !expectedState.equals(authResp.state)) {
            if (callback != null) {
              callback.onError(new MLOAuthException("Authorization state does not match."));
            }
            break;
          }
          final String code = authResp.code;
          authResult.put("code", code);
          // The code is exchanged using the callback saved by authorize.
          requestAccessToken(authResult, callback);
        }
        break;
      case BaseResp.ErrCode.ERR_USER_CANCEL:
        if (callback != null) {
          // A user cancellation goes to onCancel and is not treated as an error.
          callback.onCancel();
        }
        break;
      // Other error codes of a sign-in reply are reported through onError.
      default:
        if (callback != null && resp instanceof SendAuth.Resp) {
          callback.onError(new MLOAuthException("Authorization failed."));
        }
        break;
    }
  }
}
