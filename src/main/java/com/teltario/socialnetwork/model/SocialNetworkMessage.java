/*
 * Holds one message between a sender and a receiver user, with its id, text and creation time, and
 * moves it through a Parcel after the base fields. Sender and receiver travel as nested
 * parcelables, and a null id or text is written as "NONE" and read back as null.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

public class SocialNetworkMessage extends SocialNetworkObject {

	public static final Parcelable.Creator<SocialNetworkMessage> CREATOR = new Creator<SocialNetworkMessage>() {

		@Override
		public SocialNetworkMessage[] newArray(int size) {

			return new SocialNetworkMessage[size];
		}

		@Override
		public SocialNetworkMessage createFromParcel(Parcel source) {

			return new SocialNetworkMessage(source);
		}
	};

	protected SocialNetworkUser mSender;
	protected SocialNetworkUser mReceiver;
	protected String mId;
	protected String mMessage;
	
	protected long mCreateTime;

	public SocialNetworkMessage() {

		super(SocialNetworkMessage.class.getSimpleName());

	}

	public SocialNetworkMessage(Parcel source) {

		readFromParcel(source);
	}

	@Override
	public void readFromParcel(Parcel in) {

		super.readFromParcel(in);
		// The nested users are loaded with this class's class loader; these two reads must stay in
		// the same order as the two writes.
		mSender = in.readParcelable(getClass().getClassLoader());
		mReceiver = in.readParcelable(getClass().getClassLoader());
		mId = in.readString();
		// On write only null, not an empty string, becomes "NONE", so an empty id or message
		// survives the round trip unchanged.
		if(mId.equals("NONE")){
			mId = null;
		}
		mMessage = in.readString();
		if(mMessage.equals("NONE")){
			mMessage = null;
		}
		mCreateTime = in.readLong();
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		super.writeToParcel(dest, flags);
		dest.writeParcelable(mSender, 0);
		dest.writeParcelable(mReceiver, 0);
		// The marker is assigned to the field itself, so getId and getMessage return "NONE" after
		// this write where they returned null before.
		if(mId == null){
			mId = "NONE";
		}
		dest.writeString(mId);
		if(mMessage == null){
			mMessage = "NONE";
		}
		dest.writeString(mMessage);
		dest.writeLong(mCreateTime);
	}

	public void setSender(final SocialNetworkUser sender) {

		mSender = sender;
	}

	public SocialNetworkUser getSendor() {

		return mSender;
	}

	public void setReceiver(final SocialNetworkUser reciver) {

		mReceiver = reciver;
	}

	public SocialNetworkUser getReceiver() {

		return mReceiver;
	}

	public void setId(String id) {

		mId = id;
	}

	public String getId() {

		return mId;
	}

	public void setMessage(String message) {

		mMessage = message;
	}

	public String getMessage() {

		return mMessage;
	}
	/**
	 * @param createTime long
	 */
	public void setCreateTime(long createTime) {

		mCreateTime = createTime;
	}
	/**
	 * @return long.
	 */
	public long getCteateTime() {

		return mCreateTime;
	}
}
