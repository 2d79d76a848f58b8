/*
 * Holds one comment: the engine source code, the comment id, the id of the post or photo it
 * belongs to, its text, its creation time and its author. Plain getters and setters store and
 * return values unchanged, with nothing validated.
 */
package com.teltario.socialnetwork.data;

import java.util.Date;

/**
 * A comment as a network engine reports it; the source id names the post or photo it belongs to.
 */
public class SNSComment {
	/**
	 * An int source code; this class defines none of its values.
	 */
	protected int mSource;
	protected String mCommentId;
	protected String mSourceId;
	protected String mMessage;
	protected Date mCreatedTime;
	protected SNSUser mCommentFrom;

	public void setSource(int source) {
		mSource = source;
	}

	public int getSource() {
		return mSource;
	}

	public String getCommentId() {
		return mCommentId;
	}

	public void setCommentId(String commentId) {
		mCommentId = commentId;
	}

	public String getSourceId() {
		return mSourceId;
	}

	public void setSourceId(String sourceId) {
		mSourceId = sourceId;
	}

	public String getCommentMessage() {
		return mMessage;
	}

	public void setCommentMessage(String message) {
		mMessage = message;
	}

	public Date getCommentCreatedTime() {
		return mCreatedTime;
	}

	/**
	 * Wraps epoch milliseconds in a new Date, so 0 gives the epoch rather than null; passing a
	 * null Date to the other overload is the only way to clear the time.
	 */
	public void setCommentCreatedTime(long millisecond) {
		mCreatedTime = new Date(millisecond);
	}

	public void setCommentCreatedTime(Date date) {
		mCreatedTime = date;
	}

	/**
	 * The author is held by reference, and it is null until set.
	 */
	public SNSUser getCommentFrom() {
		return mCommentFrom;
	}

	public void setCommentFrom(SNSUser user) {
		mCommentFrom = user;
	}
}
