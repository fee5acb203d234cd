/*
 * String names of the supported auth types, as returned by getAuthType.
 */
package com.dalvomex.external.social.common;

public interface OAuthType {
	public final static String TWITTER = "twitter";
	public final static String FACEBOOK = "facebook";
	public final static String ANONYMOUS = "anonymous";
}
