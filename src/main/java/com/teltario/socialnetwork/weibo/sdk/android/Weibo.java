/*
 * Holds the OAuth 2 endpoint and redirect settings that the login reads, plus the one access token
 * SinaWeiboApi uses for its session.
 */
package com.teltario.socialnetwork.weibo.sdk.android;

/**
 * Sina Weibo OAuth 2 settings and the session's access token.
 */
public class Weibo {
	/** The authorize page the login's web view opens (implicit grant). */
	public static String URL_OAUTH2_ACCESS_AUTHORIZE = "https://open.weibo.cn/oauth2/authorize";
	/** The redirect_uri the login sends; a page starting with it carries the token. */
	public static String redirecturl = "http://www.vendor.example";

	private Oauth2AccessToken mAccessToken;

	/**
	 * Synchronized so that a token set on one thread is seen by the request threads.
	 */
	public synchronized void setAccessToken(Oauth2AccessToken token) {
		mAccessToken = token;
	}

	public synchronized Oauth2AccessToken getAccessToken() {
		return mAccessToken;
	}
}
