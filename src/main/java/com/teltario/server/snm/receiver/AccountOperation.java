/*
 * Enumerates account login and logout operations and makes them Parcelable, so a list of them can
 * travel in an Intent extra, as SNMReceiver does when it starts its service.
 */
package com.teltario.server.snm.receiver;

import android.os.Parcel;
import android.os.Parcelable;

public enum AccountOperation implements Parcelable {
	NONE,
	FB_LOGIN,
	FB_LOGOUT,
	GOOGLE_LOGOUT,
	PLURK_LOGOUT,
	TWITTER_LOGOUT,
	LINKEDIN_LOGOUT,
	SINAWEIBO_LOGOUT,
	TENCENTWEIBO_LOGOUT,
	FLICKR_LOGOUT,
	TWITTER_LOGIN,
	PLURK_LOGIN;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
	}

	public static final Parcelable.Creator<AccountOperation> CREATOR = new Parcelable.Creator<AccountOperation>() {
		@Override
		public AccountOperation createFromParcel(Parcel source) {
			// Reads back the name written by writeToParcel; valueOf throws for a name that is no
			// longer among the constants.
			return AccountOperation.valueOf(source.readString());
		}

		@Override
		public AccountOperation[] newArray(int size) {
			return new AccountOperation[size];
		}
	};
}
