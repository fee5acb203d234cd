// Stand-in for the Weibo SDK class com.sina.weibo.sdk.auth.AuthInfo: called members only.
package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * What an app asks Weibo for: its app key, its redirect URL and the scope.
 */
public class AuthInfo {
    private final String appKey;
    private final String redirectUrl;
    private final String scope;

    /**
     * The context is ignored here, while the SDK reads the package name and key hash from it.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getScope() {
        return scope;
    }
}
