/*
 * Records one tag on a photo: the photo id, the tagged user's id and name, and where the tag sits.
 */
package com.teltario.socialnetwork.data;

/**
 * A person tagged on a photo, at a point given in percent of the photo's width and height.
 */
public class SNSPhotoTag {
	protected String mPhotoId;
	protected String mUserId;
	protected String mUserName;
	/**
	 * Both coordinates are percentages of the photo's width and height, so 50 and 50 mark the
	 * centre. Nothing here clamps them to the 0 to 100 range, and both read 0 until set.
	 */
	protected float mXcoord;
	protected float mYcoord;

	public String getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(String value) {
		mPhotoId = value;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String value) {
		mUserId = value;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String value) {
		mUserName = value;
	}

	public float getXcoord() {
		return mXcoord;
	}

	public void setXcoord(float value) {
		mXcoord = value;
	}

	public float getYcoord() {
		return mYcoord;
	}

	public void setYcoord(float value) {
		mYcoord = value;
	}
}
