// Stand-in for the Weibo SDK class com.sina.weibo.sdk.exception.WeiboException: called members only.
package com.sina.weibo.sdk.exception;

/**
 * A failure reported by the Weibo SDK to WeiboAuthListener.onWeiboException.
 */
public class WeiboException extends RuntimeException {
}
