/*
 * Adds no fields to the base stream item. It only sets mSource to 16 in the no-arg constructor and
 * provides a CREATOR so a parcel rebuilds this subclass. The cursor and parcel constructors pass
 * straight through to the base.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailTwitterStreamItem extends SocialNetworkStreamItem {
    public static final Parcelable.Creator<DetailTwitterStreamItem> CREATOR = new Parcelable.Creator<DetailTwitterStreamItem>() {
        @Override
        public DetailTwitterStreamItem[] newArray(final int size) {
            return new DetailTwitterStreamItem[size];
        }

        @Override
        public DetailTwitterStreamItem createFromParcel(final Parcel parcel) {
            return new DetailTwitterStreamItem(parcel);
        }
    };

    public DetailTwitterStreamItem() {
        mSource = 16;
    }

    public DetailTwitterStreamItem(final Cursor cursor) {
        super(cursor);
    }

    public DetailTwitterStreamItem(final Parcel parcel) {
        super(parcel);
    }
}
