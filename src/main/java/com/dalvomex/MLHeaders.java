package com.dalvomex;

import android.content.Context;
import android.text.TextUtils;

import com.dalvomex.utils.DeviceInfo;
import com.dalvomex.utils.ManifestInfo;
import com.dalvomex.utils.Md5;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the headers shared by every REST request: app id, request signature, optional session
 * token and User-Agent.
 */
public abstract class MLHeaders {

    /**
     * Generate default headers for next http request. <p> if the current session token is not null
     * add X-LAS-Session-Token header.
     *
     * @return http header
     */
    static Map<String, String> defaultHeaders() {
        return defaultHeaders(true);
    }

    /**
     * Passing false leaves out the current user's session token.
     */
    static Map<String, String> defaultHeaders(boolean needToken) {
        Map<String, String> header = new HashMap<String, String>();
        signApiKey(header, DalvoMex.getApplicationId(), DalvoMex.getClientKey());
        if (needToken) {
            String token = MLUser.getCurrentSessionToken();
            if (null != token) {
                signSessionToken(header, token);
            }
        }
        Context context = DalvoMex.getApplicationContext();
        // Format is "appName/appVersion/deviceType/osVersion".
        String userAgent = String.format("%s/%s/%s/%s", ManifestInfo.getAppName(context),
                ManifestInfo.getAppVersion(context), DeviceInfo.getDeviceType(), DeviceInfo.getOSVersion());
        header.put("User-Agent", userAgent);
        return header;
    }

    /**
     * Uses the given token instead of the current user's. A null or empty token adds no token
     * header.
     */
    static Map<String, String> defaultHeaders(String token) {
        Map<String, String> header = new HashMap<String, String>();
        signApiKey(header, DalvoMex.getApplicationId(), DalvoMex.getClientKey());
        if (!TextUtils.isEmpty(token)) {
            signSessionToken(header, token);
        }
        Context context = DalvoMex.getApplicationContext();
        String userAgent = String.format("%s/%s/%s/%s", ManifestInfo.getAppName(context),
                ManifestInfo.getAppVersion(context), DeviceInfo.getDeviceType(), DeviceInfo.getOSVersion());
        header.put("User-Agent", userAgent);
        return header;
    }

    /**
     * Add appId,sign in http header.
     *
     * @param header http header
     * @param appId  application ID
     * @param appKey client key
     */
    static void signApiKey(Map<String, String> header, String appId, String appKey) {
        long timestamp = System.currentTimeMillis();
        // A new timestamp is taken on every call. For example, timestamp 1000 gives
        // Md5.encode("1000" + appKey) + ",1000".
        String sign = Md5.encode(timestamp + appKey) + "," + timestamp;
        header.put("X-LAS-AppId", appId);
        header.put("X-LAS-Request-Sign", sign);

    }

    /**
     * Add token info into http header.
     *
     * @param header http header
     * @param token  session token
     */
    static void signSessionToken(Map<String, String> header, String token) {
        // A null or empty token leaves the header absent.
        if (!TextUtils.isEmpty(token)) {
            header.put("X-LAS-Session-Token", token);
        }
    }
}
