package com.teltario.socialnetwork.weibo.data;

import com.teltario.socialnetwork.data.SNSNotification;

/**
 * class for a single Weibo notification data
 *
 *
 */
public class WbNotification extends SNSNotification {
	protected String mTitleText;
	
	/**
	 * set original post title
	 */
	public void setTitleText(String title) {
		// Stores the title as given, including null.
		mTitleText = title;
	}
}
