/*
 * Adds no fields to SocialNetworkUser. The no-arg constructor fixes mSource at 128, and the cursor
 * and parcel constructors defer to the base. The CREATOR lets a parcel rebuild this subclass
 * rather than the base user.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailPicasaUser extends SocialNetworkUser {
    public static final Parcelable.Creator<DetailPicasaUser> CREATOR = new Parcelable.Creator<DetailPicasaUser>() {
        @Override
        public DetailPicasaUser[] newArray(final int size) {
            return new DetailPicasaUser[size];
        }

        @Override
        public DetailPicasaUser createFromParcel(final Parcel parcel) {
            return new DetailPicasaUser(parcel);
        }
    };

    public DetailPicasaUser() {
        mSource = 128;
    }

    public DetailPicasaUser(final Cursor cursor) {
        super(cursor);
    }

    public DetailPicasaUser(final Parcel parcel) {
        super(parcel);
    }
}
