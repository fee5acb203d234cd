/*
 * Static entry point for signing users in with WeChat and for linking or unlinking a WeChat
 * account on an MLUser. initialize creates the one shared WechatProvider and registers it with
 * MLUser. The activity-based log-in and link calls then hand the activity to that provider and
 * delegate to MLUserManager under the provider's auth type. The token-based variants build an
 * auth-data JSON, load it into the provider and pass the same JSON on. The hosting activity
 * forwards its intents through onCreate and onNewIntent so the provider can receive WeChat's
 * reply.
 */
package com.dalvomex;

import android.app.Activity;
import android.content.Intent;

import com.dalvomex.utils.JSONDelegate;

import org.json.JSONObject;

public final class MLWechatUtils {

  /**
   * Filled lazily by getPlatform from the provider, then returned as is on later calls.
   */
  private static WechatPlatform platform;
  private static WechatProvider provider;
  /**
   * Set only by initialize; until then checkInitialized throws.
   */
  private static boolean initialized = false;

  private MLWechatUtils() {
  }
  
  /**
   * Get the authorized {@link WechatPlatform}
   */
  public static WechatPlatform getPlatform() {
	  if (platform != null)
		  return platform;
	  // Before initialize there is no provider, so null comes back and nothing is cached.
	  if (getProvider() == null)
		  return null;
	  platform =  (WechatPlatform) getProvider().getPlatform();
	  return platform;
  }
  
  public static WechatProvider getProvider() {
	return provider;
  }

  /**
   * 初始化WechatUtils
   * 
   * @param appId
   */
  public static void initialize(String appId, String appSecret) {
	provider = new WechatProvider(appId, appSecret);  
	// Registration lets MLUser find this provider by its auth type.
	MLUser.registerAuthenticationProvider(getProvider());
	initialized = true;
  }

  /**
   * 用户使用微信账号登陆
   * @param activity Activity to display the authentication GUI on top of.
   * @param callback
   */
  public static void logInInBackground(Activity activity, LogInCallback callback) {
    checkInitialized();

    // The provider builds its WeChat API handle from this activity, which it needs before
    // MLUserManager asks it to authorize.
    getProvider().setContext(activity);
    MLUserManager.logInWithProviderInBackground(getAuthType(), callback);
  }

  /**
   * 以微信账号登陆
   *
   * @param openID
   * @param accessToken
   * @param refreshToken
   * @param expires
   * @param callback
   */
  public static void logInBackground(String openID, String accessToken,
      String refreshToken, long expires, LogInCallback callback) {
    // These keys are the ones WechatProvider.restoreAuthentication reads, so the provider's
    // platform holds the tokens and openid before the server log-in starts.
    JSONObject authData =
        new JSONDelegate().putAlways("access_token", accessToken)
            .putAlways("refresh_token", refreshToken)
            .putAlways("openid", openID)
            .putAlways("expires_in", expires).build();
    getProvider().restoreAuthentication(authData);
    MLUserManager.logInWithAuthDataInBackground(getAuthType(), authData, callback);
  }

  public static boolean isLinked(MLUser user) {
    return user.getLinkedServiceNames().contains(getAuthType());
  }

  /**
   * 将微信账号链接到当前账号 *
   * @param activity Activity to display the authentication UI on top of
   *
   */
  public static void linkInBackground(MLUser user, Activity activity,
      SaveCallback callback) {
    checkInitialized();
    getProvider().setContext(activity);
    MLUserManager.linkWithProviderInBackground(user, getAuthType(), callback);
  }

  /**
   * 将微信账号链接到当前账号 *
   *
   * @param user
   * @param openID
   * @param accessToken
   * @param refreshToken
   * @param expires
   * @param callback
   */
  public static void linkInBackground(MLUser user, String openID,
      String accessToken, String refreshToken, long expires, SaveCallback callback) {
    JSONObject authData =
        new JSONDelegate().putAlways("access_token", accessToken)
            .putAlways("refresh_token", refreshToken)
            .putAlways("openid", openID)
            .putAlways("expires_in", expires).build();
    getProvider().restoreAuthentication(authData);
    MLUserManager.linkWithAuthDataInBackground(user, getAuthType(), authData, callback);
  }

  public static void unlinkInBackground(MLUser user, SaveCallback callback) {
    checkInitialized();
    // Unlinking an account that is not linked sends no request; the callback is told it finished
    // with null arguments.
    if (isLinked(user)) {
      MLUserManager.unlinkFromInBackground(user, getAuthType(), callback);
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

  /**
   * Delegates to the provider, which answers "weixin"; this is also the name looked up in the
   * user's linked services.
   */
  private static String getAuthType() {
     return getProvider().getAuthType(); 
  }

    /**
     * Hands the launching intent to the provider so a WeChat reply in it reaches onResp.
     */
    public static void onCreate(Intent intent) {
    	getProvider().onCreate(intent);
    }
    
    public static void onNewIntent(Intent intent) {
    	getProvider().onNewIntent(intent);
    }
}
