/*
 * Sina form of the user model with no extra fields, so its parcel layout is exactly the base
 * class's.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailSinaUser extends SocialNetworkUser {
    public static final Parcelable.Creator<DetailSinaUser> CREATOR = new Parcelable.Creator<DetailSinaUser>() {
        @Override
        public DetailSinaUser[] newArray(final int size) {
            return new DetailSinaUser[size];
        }

        @Override
        public DetailSinaUser createFromParcel(final Parcel parcel) {
            return new DetailSinaUser(parcel);
        }
    };

    public DetailSinaUser() {
        // Source 32 is set only by this constructor; the cursor and parcel constructors leave
        // mSource to the base class.
        mSource = 32;
    }

    public DetailSinaUser(final Cursor cursor) {
        super(cursor);
    }

    public DetailSinaUser(final Parcel parcel) {
        super(parcel);
    }
}
