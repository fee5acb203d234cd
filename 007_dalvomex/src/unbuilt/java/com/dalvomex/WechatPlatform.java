/*
 * Holds the tokens, expiry and app credentials of one Wechat session, and uses them to fetch the
 * signed-in user's profile. WechatProvider creates it and fills its fields from a token response
 * or from stored auth data. isAuthorized gates requestMe on a non-empty access token. requestMe
 * then calls the user info endpoint with the token and the inherited platform id, and hands either
 * the parsed JSON or an MLException to the callback.
 */
package com.dalvomex;

import android.content.Context;
import android.text.TextUtils;

import com.dalvomex.exception.MLException;
import com.dalvomex.external.social.common.Platform;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WechatPlatform extends Platform {
  private String accessToken;
  private String refreshToken;
  /**
   * Holds the expires_in value as received, not a computed deadline; WechatProvider.deauthorize
   * resets it to 0.
   */
  private long expires;
  private String appId;
  private String appSecret;

  /**
   * Package-private: only WechatProvider builds it, passing a null context when it restores stored
   * auth data.
   */
  WechatPlatform(Context context) {
    super(context);
  }

  @Override
  public Map<String, Object> getOtherInfo() {
    // Returns the inherited map itself, so changes a caller makes show up in this platform.
    return otherInfo;
  }

  @Override
  public void requestMe(final SignRequestCallback callback) {
    // With no access token the callback gets a 401 MLException and no request is sent.
    if (!isAuthorized()) {
      callback.done(null, new MLException(401, "Unauthorized"));
      return;
    }
    String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
        getAccessToken(),
        getPlatformId());
    MLRequest request = new MLRequest.Builder()
        .url(url)
        .build();
    try {
      // The HTTP call runs on the calling thread; network and parse failures land in the catch
      // below.
      final JSONObject response = MLClient.newClient().execute(request).parseResponse(JSONObject.class);
      // An errcode in the body is reported on DalvoMex.uiExecutor, while a success and a caught
      // exception reach the callback on the current thread.
      if (response.has("errcode")) {
        DalvoMex.uiExecutor.execute(new Runnable() {
          @Override
          public void run() {
            callback.done(null, new MLException(response.optInt("errcode"), response.optString("errmsg")));
          }
        });
      } else {
        callback.done(response, null);
      }
    } catch (Exception e) {
      callback.done(null, e);
    }
  }

  @Override
  public Map<String, String> getAuthInfo() {
    // Either value is null if WechatProvider.setContext never copied the credentials in.
    Map<String, String> info = new HashMap<>();
    info.put("appId", getAppId());
    info.put("appSecret", getAppSecret());
    return info;
  }

  @Override
  public boolean isAuthorized() {
    // Only the token counts; expires is not consulted, so an expired but non-empty token still
    // passes.
    return !TextUtils.isEmpty(getAccessToken());
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getAppSecret() {
    return appSecret;
  }

  public void setAppSecret(String appSecret) {
    this.appSecret = appSecret;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public long getExpires() {
    return expires;
  }

  public void setExpires(long expires) {
    this.expires = expires;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public void setRefreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
  }
}
