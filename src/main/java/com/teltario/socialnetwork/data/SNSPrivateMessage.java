/*
 * Holds one private message: its id, its text, its creation time as a raw long, and the sending
 * and receiving users.
 */
package com.teltario.socialnetwork.data;

/**
 * A private message between two users.
 */
public class SNSPrivateMessage {
	protected String mId;
	protected String mMessage;
	protected long mCreatedTime;
	/**
	 * Sender and receiver are held by reference, and either may be null until set.
	 */
	protected SNSUser mSender;
	protected SNSUser mReceiver;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public long getCreatedTime() {
		return mCreatedTime;
	}

	public void setCreatedTime(long createdTime) {
		mCreatedTime = createdTime;
	}

	public SNSUser getSender() {
		return mSender;
	}

	public void setSender(SNSUser sender) {
		mSender = sender;
	}

	public SNSUser getReceiver() {
		return mReceiver;
	}

	public void setReceiver(SNSUser receiver) {
		mReceiver = receiver;
	}
}
