/*
 * A Platform with no account data: it always reports itself authorized, returns null from
 * getOtherInfo, getAuthInfo and getAccessToken, and ignores requestMe and setAccessToken.
 */
package com.dalvomex.external.social.common;

import java.util.Map;

public class Anonymous extends Platform {
	@Override
	public Map<String, Object> getOtherInfo() {
		return null;
	}

	@Override
	public void requestMe(SignRequestCallback callback) {
	}

	@Override
	public Map<String, String> getAuthInfo() {
		return null;
	}

	@Override
	public boolean isAuthorized() {
		return true;
	}

	@Override
	public String getAccessToken() {
		return null;
	}

	@Override
	public void setAccessToken(String accessToken) {
	}
}
