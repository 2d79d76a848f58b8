/*
 * Base model for notifications, holding the sender, message, creation time and read status on top
 * of the shared object state. Only those four fields are written to a parcel, after the superclass
 * part; the id and object id are declared here but are appended by the detail subclasses. Setters
 * fill the fields when a notification is built in code.
 */
package com.teltario.socialnetwork.model.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

public class SocialNetworkNotification extends SocialNetworkObject {
    public static final Parcelable.Creator<SocialNetworkNotification> CREATOR = new Parcelable.Creator<SocialNetworkNotification>() {
        @Override
        public SocialNetworkNotification[] newArray(final int size) {
            return new SocialNetworkNotification[size];
        }

        @Override
        public SocialNetworkNotification createFromParcel(final Parcel parcel) {
            return new SocialNetworkNotification(parcel);
        }
    };
    /**
     * Declared here but not parcelled by this class; the detail subclasses write and read mId and
     * mObjectId themselves.
     */
    protected String mId;
    protected String mObjectId;
    protected long mCreatedTime;
    protected String mMessage;
    protected SocialNetworkUser mSender;
    /**
     * Carried through the parcel as a plain int, and no setter for it is shown.
     */
    protected int mReadStatus;

    public SocialNetworkNotification() {

    }

    /**
     * Reads in the same order writeToParcel writes: created time, read status, sender, then
     * message.
     */
    public SocialNetworkNotification(final Parcel parcel) {
        super(parcel);
        mCreatedTime = parcel.readLong();
        mReadStatus = parcel.readInt();
        // The runtime class's loader resolves the sender's concrete class, which writeParcelable
        // recorded.
        mSender = parcel.readParcelable(getClass().getClassLoader());
        mMessage = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses call this first and then append their own fields, so changing this order breaks
     * every subclass's Parcel constructor.
     */
    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mCreatedTime);
        dest.writeInt(mReadStatus);
        dest.writeParcelable(mSender, 0);
        dest.writeString(mMessage);
    }

    /**
     * Unlike the media setter, this does not mark the time as overridden.
     */
    public void setCreatedTime(final long createdTime) {
        this.mCreatedTime = createdTime;
    }

    public void setSender(final SocialNetworkUser sender) {
        this.mSender = sender;
    }

    public void setMessage(final String message) {
        this.mMessage = message;
    }
}
