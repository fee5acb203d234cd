package com.dalvomex.external.social.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The source for OAuth platforms, such as Facebook, Twitter, etc.
 * This is the abstraction for this kind of platforms. All of the
 * OAuth platforms should extend this class to provide extra methods
 * (such as to get the user's information, etc.) other than login,
 * logout provided by {@link AuthenticationProvider}
 */
public abstract class Platform {
	/**
	 * Both constructors create otherInfo, so it is never null after construction.
	 */
	protected String platformId;
	protected Map<String, Object> otherInfo;
	protected Context context;
	private String accessToken;

	/**
	 * Leaves context null until setContext is called.
	 */
	public Platform(){
		this.otherInfo = new HashMap<String, Object>();
	}

	public Platform(Context context) {
		this.context = context;
		this.otherInfo = new HashMap<String, Object>();
	}

	/**
	 * Add the related information for the authentication to the platform
	 */
	public void addInfo(String key, Object value) {
		// Overwrites any earlier value stored under the same key.
		this.otherInfo.put(key, value);
	}

	/**
	 * Set the context
 	 */
	public void setContext(Context context){
		this.context = context;
	}

	/**
	 * Get the related information for the authentication from the platform
	 */
	public abstract Map<String, Object> getOtherInfo();

	/**
	 * Request the user's information for this OAuth authentication
	 * provided in the platform
	 */
	public abstract void requestMe(final SignRequestCallback callback);

	/**
	 * Get the authentication data of the platform
	 */
	public abstract Map<String, String> getAuthInfo();

	/**
	 * Authorized while a non-empty access token is held; the expiry is not checked. The anonymous
	 * platform always returns true.
	 */
	public boolean isAuthorized() {
		return !TextUtils.isEmpty(getAccessToken());
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * Receives the result on success or the exception on failure.
	 */
	public interface SignRequestCallback {
		void done(JSONObject result, Exception e);
	}
}
