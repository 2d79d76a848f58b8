/*
 * Extends the Plurk notification with its id and object id, appended to the parcel after
 * everything the parent writes. This matches the pattern of the Facebook detail class.
 */
package com.teltario.socialnetwork.model.notification;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailPlurkNotification extends PlurkNotification {

    public static final Parcelable.Creator<DetailPlurkNotification> CREATOR = new Parcelable.Creator<DetailPlurkNotification>() {
        @Override
        public DetailPlurkNotification[] newArray(final int size) {
            return new DetailPlurkNotification[size];
        }

        @Override
        public DetailPlurkNotification createFromParcel(final Parcel parcel) {
            return new DetailPlurkNotification(parcel);
        }
    };

    /**
     * Delegates to the parent constructor and adds no state of its own.
     */
    public DetailPlurkNotification() {
        super();
    }

    /**
     * The two strings are read only after super(parcel) has consumed the parent's data, matching
     * the order in writeToParcel.
     */
    public DetailPlurkNotification(final Parcel parcel) {
        super(parcel);
        mId = parcel.readString();
        mObjectId = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * mId is written before mObjectId; the Parcel constructor depends on this order.
     */
    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mId);
        dest.writeString(mObjectId);
    }

    public void setId(final String id) {
        this.mId = id;
    }
}
