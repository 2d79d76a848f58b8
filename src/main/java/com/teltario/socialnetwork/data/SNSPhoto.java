/*
 * Adds one field to what it inherits: the URL of a screen-sized rendering of the photo, with a
 * plain getter and setter.
 */
package com.teltario.socialnetwork.data;

/**
 * A photo; besides the media fields it holds a screen-sized image url.
 */
public class SNSPhoto extends SNSMedia {
	protected String mScreennailUrl;

	public String getScreennailUrl() {
		return mScreennailUrl;
	}

	public void setScreennailUrl(String url) {
		mScreennailUrl = url;
	}
}
