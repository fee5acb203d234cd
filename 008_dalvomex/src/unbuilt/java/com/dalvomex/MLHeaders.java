/*
 * Builds the header maps the SDK sends with its HTTP requests. Each map gets the app id and a
 * fresh request signature from putSignature, an optional session token, and a User-Agent built
 * from manifest and device info. getHeaders takes the token from the current user session when
 * auth is asked for, while getHeadersWithToken takes it from the caller. Each call returns a new
 * HashMap, so callers can add their own entries without touching other requests.
 */
package com.dalvomex;

import android.content.Context;
import android.text.TextUtils;

import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求Header封装
 */
public abstract class MLHeaders {
    /**
     * 获取默认的Headers
     */
    public static Map<String, String> getDefaultHeaders() {
        return getHeaders(true);
    }

    /**
     * 获取Headers
     *
     * @param isAuth 是否需要用户认证
     */
    public static Map<String, String> getHeaders(boolean isAuth) {
        Map<String, String> headers = new HashMap<String, String>();

        // The signature carries the clock time of this call, so a map holds the time at which it
        // was built.
        putSignature(headers, DalvoMex.getAppId(), DalvoMex.getClientKey());

        if (isAuth) {
            String role = MLUser.getCurrentSessionToken();
            // With no logged-in session the map simply has no session header. putSessionToken also
            // skips empty strings.
            if (null != role) {
                putSessionToken(headers, role);
            }
        }
        Context context = DalvoMex.getApplicationContext();
        // The User-Agent is app name, app version, device type and OS version joined by slashes.
        headers.put("User-Agent", String.format("%s/%s/%s/%s",
                ManifestInfo.getAppName(context),
                ManifestInfo.getAppVersion(context),
                DeviceInfo.getDeviceType(),
                DeviceInfo.getOSVersion()));

        return headers;
    }

    /**
     * 获取带有Token的Headers
     */
    public static Map<String, String> getHeadersWithToken(String token) {
        Map<String, String> headers = new HashMap<String, String>();
        putSignature(headers, DalvoMex.getAppId(), DalvoMex.getClientKey());
        if (!TextUtils.isEmpty(token)) {
            putSessionToken(headers, token);
        }
        Context context = DalvoMex.getApplicationContext();
        headers.put("User-Agent", String.format("%s/%s/%s/%s",
                ManifestInfo.getAppName(context),
                ManifestInfo.getAppVersion(context),
                DeviceInfo.getDeviceType(),
                DeviceInfo.getOSVersion()));

        return headers;
    }

    static void putSignature(Map<String, String> targetMap, String appId, String clientKey) {
        long timestamp = System.currentTimeMillis();
        // The value is the Md5 of the timestamp text followed by the client key, then a comma and
        // the same timestamp. For example, timestamp 1000 and key "k" give Md5 of "1000k" followed
        // by ",1000".
        String sign = Md5.encode(timestamp + clientKey) + "," + timestamp;
        targetMap.put("X-ML-AppId", appId);
        targetMap.put("X-ML-Request-Sign", sign);
    }

    /**
     * An empty or null value leaves the map unchanged, so callers can pass a missing token
     * straight through.
     */
    public static void putSessionToken(Map<String, String> targetMap, String value) {
        if (!TextUtils.isEmpty(value)) {
            targetMap.put("X-ML-Session-Token", value);
        }
    }
}
