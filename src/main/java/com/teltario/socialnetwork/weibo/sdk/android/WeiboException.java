package com.teltario.socialnetwork.weibo.sdk.android;

/**
 * Base class for exception of Weibo SDK
 * 
 * 
 */
public class WeiboException extends Exception {

	/**
	 * Stays -1 unless the message-and-code constructor supplies an HTTP status.
	 */
	private int statusCode = -1;

	public WeiboException() {
		super();
	}

	public WeiboException(Exception cause) {
		super(cause);
	}

	public WeiboException(String msg) {
		super(msg);
	}

	/**
	 * Constructs an WeiboException with the specified detail message and error
	 * code.
	 * 
	 * @param msg
	 *            the detail message
	 * @param statusCode
	 *            error code received by HTTP codes
	 */
	public WeiboException(String msg, int statusCode) {
		super(msg);
		this.statusCode = statusCode;
	}
}
