/*
 * Adds no fields to SocialNetworkUser. The no-arg constructor fixes mSource at 2, and the cursor
 * and parcel constructors defer to the base. The CREATOR lets a parcel rebuild this subclass
 * rather than the base user.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailFlickrUser extends SocialNetworkUser {
    public static final Parcelable.Creator<DetailFlickrUser> CREATOR = new Parcelable.Creator<DetailFlickrUser>() {
        @Override
        public DetailFlickrUser[] newArray(final int size) {
            return new DetailFlickrUser[size];
        }

        @Override
        public DetailFlickrUser createFromParcel(final Parcel parcel) {
            return new DetailFlickrUser(parcel);
        }
    };

    public DetailFlickrUser() {
        mSource = 2;
    }

    public DetailFlickrUser(final Cursor cursor) {
        super(cursor);
    }

    public DetailFlickrUser(final Parcel parcel) {
        super(parcel);
    }
}
