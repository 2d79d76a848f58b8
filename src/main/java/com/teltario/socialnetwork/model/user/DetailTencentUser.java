/*
 * Tencent form of the user model with no fields of its own, so the base class reads and writes its
 * whole parcel.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailTencentUser extends SocialNetworkUser {
    public static final Parcelable.Creator<DetailTencentUser> CREATOR = new Parcelable.Creator<DetailTencentUser>() {
        @Override
        public DetailTencentUser[] newArray(final int size) {
            return new DetailTencentUser[size];
        }

        @Override
        public DetailTencentUser createFromParcel(final Parcel parcel) {
            return new DetailTencentUser(parcel);
        }
    };

    public DetailTencentUser() {
        // Source 64 is set only here; the cursor and parcel forms take mSource from the base
        // constructors.
        mSource = 64;
    }

    public DetailTencentUser(final Cursor cursor) {
        super(cursor);
    }

    public DetailTencentUser(final Parcel parcel) {
        super(parcel);
    }
}
