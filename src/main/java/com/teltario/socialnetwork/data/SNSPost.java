/*
 * Holds one stream post: the engine source code, the post id, its creation and update times, the
 * poster's id, name and picture, a type string and the message text.
 */
package com.teltario.socialnetwork.data;

import java.util.Date;

/**
 * A stream post as a network engine reports it.
 */
public class SNSPost {
	protected int mSource;
	protected String mPostId;
	/**
	 * Both times stay null until their setter runs. There is no Date overload, so once a time is
	 * set it cannot be set back to null.
	 */
	protected Date mCreatedTime;
	protected Date mUpdateTime;
	protected String mPosterId;
	protected String mPosterName;
	protected String mProfileImageUrl;
	/**
	 * The type is a free string kept exactly as the engine reported it.
	 */
	protected String mType;
	protected String mMessage;

	public void setSource(int source) {
		mSource = source;
	}

	public int getSource() {
		return mSource;
	}

	public String getPostId() {
		return mPostId;
	}

	public void setPostId(String postId) {
		mPostId = postId;
	}

	public Date getCreatedTime() {
		return mCreatedTime;
	}

	/**
	 * Each call builds a new Date from epoch milliseconds, so 0 gives the epoch, not null.
	 */
	public void setCreatedTime(long millisecond) {
		mCreatedTime = new Date(millisecond);
	}

	public Date getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(long millisecond) {
		mUpdateTime = new Date(millisecond);
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getPosterId() {
		return mPosterId;
	}

	public void setPosterId(String posterId) {
		mPosterId = posterId;
	}

	public String getPosterName() {
		return mPosterName;
	}

	public void setPosterName(String posterName) {
		mPosterName = posterName;
	}

	public String getProfileImageUrl() {
		return mProfileImageUrl;
	}

	public void setProfileImageUrl(String url) {
		mProfileImageUrl = url;
	}

	/** The post's text, for the engines whose posts keep it here. */
	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}
}
