/*
 * Base record for the social-network model types: it holds a numeric source, a unique id, a
 * class-type tag and an account name. These four values are written first in every parcel these
 * types produce. Subclasses call super.readFromParcel and super.writeToParcel before handling
 * their own fields, so the four values always lead the parcel in this order.
 */
package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class SocialNetworkObject implements Parcelable {
	
	public static final Parcelable.Creator<SocialNetworkObject> CREATOR = new Creator<SocialNetworkObject>() {

		@Override
		public SocialNetworkObject[] newArray(int size) {

			return new SocialNetworkObject[size];
		}

		@Override
		public SocialNetworkObject createFromParcel(Parcel source) {

			return new SocialNetworkObject(source);
		}
	};

	// @formatter:off
	protected int mSource;

	protected String mUniqueId = "NONE";
	/**
	 * Defaults to the runtime class's simple name, so a subclass built through the no-argument
	 * path tags itself without passing a name.
	 */
	protected String mClassType = this.getClass().getSimpleName();
	protected String mAccountName = "NONE";
	// @formatter:on

	public SocialNetworkObject() {

		mSource = 0;
		mUniqueId = "NONE";
	}

	public SocialNetworkObject(String className) {

		mClassType = className;
	}

	public SocialNetworkObject(String className, int Source, String accountId) {

		mClassType = className;
		mSource = Source;
		mAccountName = accountId;
	}
	
	/**
	 * Missing source or account columns leave the defaults, 0 and "NONE".
	 */
	public SocialNetworkObject(Cursor cursor) {
		int index;
		if ((index = cursor.getColumnIndex("source")) > -1) {
			mSource = cursor.getInt(index);
		}
		if ((index = cursor.getColumnIndex("account")) > -1) {
			mAccountName = cursor.getString(index);
		}
	}

	public SocialNetworkObject(Parcel source) {

		readFromParcel(source);
	}
	
	/**
	 * Called from the Parcel constructor after the field initializers run, so each default is
	 * overwritten by the parceled value.
	 */
	public void readFromParcel(Parcel in) {

		mSource = in.readInt();
		mUniqueId = in.readString();
		mClassType = in.readString();
		mAccountName = in.readString();
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(mSource);
		dest.writeString(mUniqueId);
		dest.writeString(mClassType);
		dest.writeString(mAccountName);
	}

	public int getSource() {

		return mSource;
	}

	public void setSource(int source) {

		mSource = source;
	}

	public void setUniqueId(String id) {

		mUniqueId = id;
	}

	public String getUniqueId() {

		return mUniqueId;
	}

	public void setAccountName(String name) {

		mAccountName = name;
	}

	public String getAccountName() {

		return mAccountName;
	}
}
