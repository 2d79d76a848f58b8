/*
 * Twitter form of the user model with no fields of its own, so the base class reads and writes its
 * whole parcel.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailTwitterUser extends SocialNetworkUser {
    public static final Parcelable.Creator<DetailTwitterUser> CREATOR = new Parcelable.Creator<DetailTwitterUser>() {
        @Override
        public DetailTwitterUser[] newArray(final int size) {
            return new DetailTwitterUser[size];
        }

        @Override
        public DetailTwitterUser createFromParcel(final Parcel parcel) {
            return new DetailTwitterUser(parcel);
        }
    };

    public DetailTwitterUser() {
        // Source 16 is set only here; the cursor and parcel forms take mSource from the base
        // constructors.
        mSource = 16;
    }

    public DetailTwitterUser(final Cursor cursor) {
        super(cursor);
    }

    public DetailTwitterUser(final Parcel parcel) {
        super(parcel);
    }
}
