/*
 * Anonymous login that needs no external service. authorize reports success at once,
 * restoreAuthentication always returns true, and the URL and token methods return null or do
 * nothing. The auth data is a JSON object whose id field holds a fresh random UUID, so each
 * getAuthData call yields a different id.
 */
package com.dalvomex.external.social.common;

import android.content.Context;

import com.dalvomex.exception.MLExceptionHandler;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousProvider extends AuthenticationProvider {
	private Anonymous platform = new Anonymous();

	@Override
	public String getAuthType() {
		return OAuthType.ANONYMOUS;
	}

	@Override
	public JSONObject getAuthData() {
		JSONObject authData = new JSONObject();
		try {
			// A new id on every call; a caller that needs the same id later must keep the first
			// result.
			authData.put("id", UUID.randomUUID().toString());
		} catch (JSONException e) {
			throw MLExceptionHandler.encodeJsonError("id", e);
		}
		return authData;
	}

	@Override
	public void deauthorize() {
	}

	@Override
	public void authorize(AuthenticationCallback callback) {
		// A null callback is accepted; success is then not reported to anyone.
		if (callback != null) {
			callback.onSuccess();
		}
	}

	@Override
	public boolean restoreAuthentication(final JSONObject authData) {
		return true;
	}

	@Override
	public void setContext(Context context) {
	}

	@Override
	public Platform getPlatform() {
		return this.platform;
	}

	@Override
	public String getAuthorizeUrl() {
		return null;
	}

	@Override
	public String getRedirectUrl() {
		return null;
	}

	@Override
	public String getAccessToken() {
		return null;
	}

	@Override
	public String getAccessTokenUrl(Map<String, String> props) {
		return null;
	}

	@Override
	public void requestAccessToken(Map<String, String> props, AuthenticationCallback callback) {
	}
}
