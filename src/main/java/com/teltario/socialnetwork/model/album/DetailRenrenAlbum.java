/*
 * Adds no data and sets nothing itself. Every constructor delegates to SocialNetworkAlbum, so
 * mSource keeps whatever the base assigns.
 */
package com.teltario.socialnetwork.model.album;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailRenrenAlbum extends SocialNetworkAlbum {
    /**
     * Rebuilds this subclass from a parcel, so the type is kept after unparcelling.
     */
    public static final Parcelable.Creator<DetailRenrenAlbum> CREATOR = new Parcelable.Creator<DetailRenrenAlbum>() {
        @Override
        public DetailRenrenAlbum[] newArray(final int size) {
            return new DetailRenrenAlbum[size];
        }

        @Override
        public DetailRenrenAlbum createFromParcel(final Parcel parcel) {
            return new DetailRenrenAlbum(parcel);
        }
    };

    public DetailRenrenAlbum() {
    }

    public DetailRenrenAlbum(final Cursor cursor) {
        super(cursor);
    }

    public DetailRenrenAlbum(final Parcel parcel) {
        super(parcel);
    }
}
