/*
 * Stand-in for the Sina Weibo Android SDK, which no package registry serves.
 * The error a sign-in reports through WeiboAuthListener.onWeiboException; LoginActivity shows
 * its message.
 */
package com.sina.weibo.sdk.exception;

/**
 * With only the implicit no-argument constructor, getMessage() gives null here. The SDK's
 * WeiboException takes a message.
 */
public class WeiboException extends RuntimeException {
}
