/*
 * Adds no data to SocialNetworkAlbum. Only the no-argument constructor fixes mSource at 1; the
 * cursor and parcel forms leave mSource to the base constructors.
 */
package com.teltario.socialnetwork.model.album;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailFacebookAlbum extends SocialNetworkAlbum {
    /**
     * Rebuilds this subclass from a parcel, so the type is kept after unparcelling.
     */
    public static final Parcelable.Creator<DetailFacebookAlbum> CREATOR = new Parcelable.Creator<DetailFacebookAlbum>() {
        @Override
        public DetailFacebookAlbum[] newArray(final int size) {
            return new DetailFacebookAlbum[size];
        }

        @Override
        public DetailFacebookAlbum createFromParcel(final Parcel parcel) {
            return new DetailFacebookAlbum(parcel);
        }
    };

    public DetailFacebookAlbum() {
        mSource = 1;
    }

    public DetailFacebookAlbum(final Cursor cursor) {
        super(cursor);
    }

    public DetailFacebookAlbum(final Parcel parcel) {
        super(parcel);
    }
}
