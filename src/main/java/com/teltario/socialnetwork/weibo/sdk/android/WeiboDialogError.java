/*
 * Exception carrying a failed page load's message, error code and URL, in the form
 * WeiboAuthListener.onError receives it.
 */
package com.teltario.socialnetwork.weibo.sdk.android;

/**
 * A page of the authorize dialog failed to load.
 */
public class WeiboDialogError extends Exception {
	private final int mErrorCode;
	private final String mFailingUrl;

	public WeiboDialogError(String message, int errorCode, String failingUrl) {
		super(message);
		mErrorCode = errorCode;
		mFailingUrl = failingUrl;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getFailingUrl() {
		return mFailingUrl;
	}
}
