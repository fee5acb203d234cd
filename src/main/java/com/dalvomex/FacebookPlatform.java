/*
 * Platform subclass that keeps Facebook settings and state in plain fields: application id, client
 * secret, user name and token expiry. requestMe fetches the current user from the Graph API on the
 * calling thread. It hands the callback either the parsed JSON object or an exception, with null
 * in the other argument.
 */
package com.dalvomex;

import android.content.Context;

import com.dalvomex.exception.MLOAuthException;
import com.dalvomex.external.social.common.Platform;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FacebookPlatform extends Platform {

    private String applicationId;
    private String name;
    private String clientSecret;
    private String expires;

    /**
     * Package-private, so only code in com.dalvomex can create instances.
     */
    FacebookPlatform(Context ctx) {
        super(ctx);
    }

    /**
     * Builds a new map on each call. A value is null if its setter was never called.
     */
    public Map<String, String> getAuthInfo() {
        Map<String, String> authInfo = new HashMap<String, String>();
        authInfo.put("applicationId", getApplicationId());
        authInfo.put("clientSecret", getClientSecret());
        return authInfo;
    }

    @Override
    public void setContext(Context ctx) {
        super.setContext(ctx);
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public Map<String, Object> getOtherInfo() {
        return otherInfo;
    }

    /**
     * When not authorized, the callback receives an IllegalStateException as its exception
     * argument. Request, parse and Graph errors all reach the callback as its
     * exception argument.
     */
    public void requestMe(SignRequestCallback callback) {
        // Without authorization no request is made, and the callback gets a null object along with
        // the error.
        if (!isAuthorized()) {
            callback.done(null, new IllegalStateException("Platform is not authorized."));
            return;
        }

        String requestUrl = String.format("https://graph.facebook.com/me?access_token=%s", getAccessToken());

        try {
            MLRequest request = new MLRequest.Builder(requestUrl).create();
            MLResponse response = MLClient.newClient().execute(request);
            JSONObject meJsObj = response.parseResponse(JSONObject.class);
            // The Graph API reports errors as a JSON body with an error object. optInt and
            // optString fall back to 0 and an empty string when code or message is missing.
            if (meJsObj.has("error")) {
                JSONObject error = meJsObj.getJSONObject("error");
                int code = error.optInt("code");
                String message = error.optString("message");
                // Thrown inside the try so that the catch below delivers it, giving request, parse
                // and Graph failures one shared path to the callback.
                throw new MLOAuthException(code, message);
            }
            callback.done(meJsObj, null);

        } catch (Exception e) {
            callback.done(null, e);
        }
    }
}
