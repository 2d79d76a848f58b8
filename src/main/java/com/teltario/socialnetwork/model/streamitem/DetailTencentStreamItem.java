/*
 * Adds no fields to the base stream item. It only sets mSource to 64 in the no-arg constructor and
 * provides a CREATOR so a parcel rebuilds this subclass. The cursor and parcel constructors pass
 * straight through to the base.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailTencentStreamItem extends SocialNetworkStreamItem {
    public static final Parcelable.Creator<DetailTencentStreamItem> CREATOR = new Parcelable.Creator<DetailTencentStreamItem>() {
        @Override
        public DetailTencentStreamItem[] newArray(final int size) {
            return new DetailTencentStreamItem[size];
        }

        @Override
        public DetailTencentStreamItem createFromParcel(final Parcel parcel) {
            return new DetailTencentStreamItem(parcel);
        }
    };

    public DetailTencentStreamItem() {
        mSource = 64;
    }

    public DetailTencentStreamItem(final Cursor cursor) {
        super(cursor);
    }

    public DetailTencentStreamItem(final Parcel parcel) {
        super(parcel);
    }
}
