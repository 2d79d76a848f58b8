/*
 * Adds a Graph object id to a photo, held privately and settable only.
 */
package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.data.SNSPhoto;

/** A Facebook photo; its Graph object id is the id that comments and likes address. */
public class Photo extends SNSPhoto {
	private String mObjectId;

	public void setObjectId(String id) {
		mObjectId = id;
	}
}
