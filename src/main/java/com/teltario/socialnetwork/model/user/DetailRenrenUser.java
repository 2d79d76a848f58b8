/*
 * Extends SocialNetworkUser with one hometown field. The no-argument constructor sets source 8,
 * and the cursor and parcel constructors fill the user fields through the superclass before
 * handling the hometown.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkLocation;

/**
 * Renren user with a hometown, read from us_data3 (its name) and parcelled after the user fields.
 */
public class DetailRenrenUser extends SocialNetworkUser {
    public static final Parcelable.Creator<DetailRenrenUser> CREATOR = new Parcelable.Creator<DetailRenrenUser>() {
        @Override
        public DetailRenrenUser[] newArray(final int size) {
            return new DetailRenrenUser[size];
        }

        @Override
        public DetailRenrenUser createFromParcel(final Parcel parcel) {
            return new DetailRenrenUser(parcel);
        }
    };

    protected SocialNetworkLocation mHometown;

    public DetailRenrenUser() {
        mSource = 8;
    }

    public DetailRenrenUser(final Cursor cursor) {
        super(cursor);
        // A missing column (-1) or a null value leaves mHometown null; otherwise only its name is
        // set, with no other location data.
        int column = cursor.getColumnIndex("us_data3");
        if (column > -1 && cursor.getString(column) != null) {
            mHometown = new SocialNetworkLocation();
            mHometown.setName(cursor.getString(column));
        }
    }

    public DetailRenrenUser(final Parcel parcel) {
        super(parcel);
        // Must come after super(parcel), because writeToParcel writes the hometown after the
        // superclass data.
        mHometown = parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mHometown, 0);
    }

    public SocialNetworkLocation getHometown() {
        return mHometown;
    }
}
