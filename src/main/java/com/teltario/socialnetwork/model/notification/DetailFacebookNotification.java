/*
 * Extends the Facebook notification with its id and object id, which the base notification classes
 * do not write to a parcel. The two strings are appended after all inherited parcel data, in the
 * same order they are read back.
 */
package com.teltario.socialnetwork.model.notification;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailFacebookNotification extends FacebookNotification {
    public static final Parcelable.Creator<DetailFacebookNotification> CREATOR = new Parcelable.Creator<DetailFacebookNotification>() {
        @Override
        public DetailFacebookNotification[] newArray(final int size) {
            return new DetailFacebookNotification[size];
        }

        @Override
        public DetailFacebookNotification createFromParcel(final Parcel parcel) {
            return new DetailFacebookNotification(parcel);
        }
    };

    /**
     * The implicit FacebookNotification constructor still runs, so the source value set there
     * applies here.
     */
    public DetailFacebookNotification() {

    }

    public DetailFacebookNotification(final Parcel parcel) {
        // The inherited fields are consumed first, so mId and mObjectId must be read in the same
        // order writeToParcel appends them.
        super(parcel);
        mId = parcel.readString();
        mObjectId = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The id and object id go last, after FacebookNotification's attached names and recipient.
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
