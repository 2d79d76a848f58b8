/*
 * Adds no fields to SocialNetworkUser. The no-arg constructor fixes mSource at 4, the value
 * DetailPlurkStreamItem also uses. The cursor and parcel constructors defer to the base, and the
 * CREATOR rebuilds this subclass from a parcel.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailPlurkUser extends SocialNetworkUser {
    public static final Parcelable.Creator<DetailPlurkUser> CREATOR = new Parcelable.Creator<DetailPlurkUser>() {
        @Override
        public DetailPlurkUser[] newArray(final int size) {
            return new DetailPlurkUser[size];
        }

        @Override
        public DetailPlurkUser createFromParcel(final Parcel parcel) {
            return new DetailPlurkUser(parcel);
        }
    };

    public DetailPlurkUser() {
        mSource = 4;
    }

    public DetailPlurkUser(final Cursor cursor) {
        super(cursor);
    }

    public DetailPlurkUser(final Parcel parcel) {
        super(parcel);
    }
}
