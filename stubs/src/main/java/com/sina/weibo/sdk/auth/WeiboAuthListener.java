// Stand-in for the Weibo SDK interface com.sina.weibo.sdk.auth.WeiboAuthListener: called members only.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Receives the outcome of SsoHandler.authorize. On completion the Bundle holds the token values as
 * strings (read them with Oauth2AccessToken.parseAccessToken).
 */
public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
