/*
 * Adds no fields to SocialNetworkUser. The no-arg constructor fixes mSource at 256, the value
 * DetailLinkedinStreamItem also uses. The cursor and parcel constructors defer to the base, and
 * the CREATOR rebuilds this subclass from a parcel.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailLinkedinUser extends SocialNetworkUser {
    public static final Parcelable.Creator<DetailLinkedinUser> CREATOR = new Parcelable.Creator<DetailLinkedinUser>() {
        @Override
        public DetailLinkedinUser[] newArray(final int size) {
            return new DetailLinkedinUser[size];
        }

        @Override
        public DetailLinkedinUser createFromParcel(final Parcel parcel) {
            return new DetailLinkedinUser(parcel);
        }
    };

    public DetailLinkedinUser() {
        mSource = 256;
    }

    public DetailLinkedinUser(final Cursor cursor) {
        super(cursor);
    }

    public DetailLinkedinUser(final Parcel parcel) {
        super(parcel);
    }
}
