/*
 * Adds a list of attached user names and a recipient to the base notification. The no-argument
 * constructor assigns the inherited source value 1. Both new fields are appended to the parcel
 * after the base notification's data and read back in the same order.
 */
package com.teltario.socialnetwork.model.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.List;

public class FacebookNotification extends SocialNetworkNotification {
    public static final Parcelable.Creator<FacebookNotification> CREATOR = new Parcelable.Creator<FacebookNotification>() {
        @Override
        public FacebookNotification[] newArray(final int size) {
            return new FacebookNotification[size];
        }

        @Override
        public FacebookNotification createFromParcel(final Parcel parcel) {
            return new FacebookNotification(parcel);
        }
    };
    /**
     * There is no setter for this list; it is filled only when the object is rebuilt from a
     * parcel.
     */
    protected List<String> mAttachedUserNames;
    protected SocialNetworkUser mRecipient;

    /**
     * Only this path assigns mSource; the Parcel constructor leaves it to the superclass state.
     */
    public FacebookNotification() {
        super();
        mSource = 1;
    }

    public FacebookNotification(final Parcel parcel) {
        super(parcel);
        // A list written as null comes back as null, because writeStringList records a null
        // marker.
        mAttachedUserNames = parcel.createStringArrayList();
        mRecipient = parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // The base fields go first, then the names list, then the recipient, mirroring the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeStringList(mAttachedUserNames);
        // A null recipient is allowed, and the flags are fixed at 0.
        dest.writeParcelable(mRecipient, 0);
    }

    public void setRecipient(final SocialNetworkUser recipient) {
        this.mRecipient = recipient;
    }
}
