package com.dalvomex;

import android.app.Activity;
import android.content.Intent;

import com.dalvomex.utils.JSONBuilder;

import org.json.JSONObject;

/**
 * Static entry point for logging in, linking and unlinking DalvoMex users with Wechat. It holds one
 * shared provider. initialize() must run before the interactive login, link and unlink calls,
 * which check for it.
 */
public final class MLWechatUtils {
  private static boolean initialized = false;
  private static WechatProvider provider;
  private static WechatPlatform platform;

  /**
   * MLWechatUtils 配置
   *
   * @param appId
   * @param appSecret
   */
  public static void initialize(String appId, String appSecret) {
    // Each call replaces the provider. The field is set before registration because getProvider()
    // reads it.
    provider = new WechatProvider(appId, appSecret);
    MLUser.registerAuthenticationProvider(getProvider());
    initialized = true;
  }

  public static void onCreate(Intent intent) {
    // Without initialize() the provider is null and this throws NullPointerException.
    getProvider().onCreate(intent);
  }

  public static void onNewIntent(Intent intent) {
    getProvider().onNewIntent(intent);
  }

  /**
   * 使用 Wechat 登录 DalvoMex
   *
   * @param activity
   * @param callback
   */
  public static void logInInBackground(Activity activity, final LogInCallback callback) {
    checkInitialized();
    // The context must be set before login starts, because the provider builds its Wechat API
    // object in setContext and authorize() uses it.
    getProvider().setContext(activity);
    MLUserManager.logInWithProviderInBackground(getAuthType(), callback);
  }

  /**
   * 使用 Wechat 账号信息登录 DalvoMex
   *
   * @param openId      openid
   * @param accessToken accessToken
   * @param callback
   */
  public static void logInBackground(String openId, String accessToken, final String refreshToken, final long expires,
      final LogInCallback callback) {
    // The keys match the ones restoreAuthentication maps onto the platform. The provider is loaded
    // first, so getAuthData later returns these same tokens.
    JSONObject authData = new JSONBuilder()
        .putAlways("access_token", accessToken)
        .putAlways("refresh_token", refreshToken)
        .putAlways("openid", openId)
        .putAlways("expires_in", expires)
        .build();

    getProvider().restoreAuthentication(authData);
    MLUserManager.logInWithAuthDataInBackground(getAuthType(), authData, callback);
  }

  /**
   * 是否绑定 Wechat 账号
   *
   * @param user 用户对象
   * @return 是否绑定
   */
  public static boolean isLinked(MLUser user) {
    return user.getLinkedAuthTypes().contains(getAuthType());
  }

  /**
   * 绑定 Wechat 账号到当前用户
   *
   * @param user     当前用户
   * @param activity
   * @param callback
   */
  public static void linkInBackground(MLUser user, Activity activity, SaveCallback callback) {
    checkInitialized();
    getProvider().setContext(activity);
    MLUserManager.linkWithProviderInBackground(user, getAuthType(), callback);
  }

  /**
   * 绑定 Wechat 账号到当前用户
   *
   * @param user        指定用户
   * @param openId      openid
   * @param accessToken accessToken
   * @param callback
   */
  public static void linkInBackground(MLUser user, String openId, String accessToken, final String refreshToken,
      final long expires, SaveCallback callback) {
    JSONObject authData = new JSONBuilder()
        .putAlways("access_token", accessToken)
        .putAlways("refresh_token", refreshToken)
        .putAlways("openid", openId)
        .putAlways("expires_in", expires)
        .build();
    getProvider().restoreAuthentication(authData);
    MLUserManager.linkWithAuthDataInBackground(user, getAuthType(), authData, callback);
  }

  /**
   * 解绑 Wechat 账号
   *
   * @param user     当前用户
   * @param callback
   */
  public static void unlinkInBackground(MLUser user, SaveCallback callback) {
    checkInitialized();
    // If the user is not linked, the callback completes with no error and no server call is made.
    if (isLinked(user)) {
      MLUserManager.unlinkInBackground(user, getAuthType(), callback);
    } else if (callback != null) {
      callback.internalDone(null, null);
    }
  }

  private static void checkInitialized() {
    if (!initialized) {
      throw new IllegalStateException(
          "You must call MLWechatUtils.initialize() before using MLWechatUtils.");
    }
  }

  private static String getAuthType() {
    return getProvider().getAuthType();
  }

  public static WechatProvider getProvider() {
    return provider;
  }

  /**
   * Returns null before initialize(). A null platform is not cached, so the next call tries again.
   */
  public static WechatPlatform getPlatform() {
    if (platform != null) return platform;
    if (getProvider() == null) return null;
    platform = (WechatPlatform) getProvider().getPlatform();
    return platform;
  }

  private MLWechatUtils() {
  }
}
