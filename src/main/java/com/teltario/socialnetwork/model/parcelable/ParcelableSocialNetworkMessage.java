/*
 * Wraps a single SocialNetworkMessage so it can cross a Parcel as one nested parcelable. The
 * writer and the reader must agree on that one slot.
 */
package com.teltario.socialnetwork.model.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkMessage;

/**
 * Carries one SocialNetworkMessage over the binder callback.
 */
public class ParcelableSocialNetworkMessage implements Parcelable {
    private SocialNetworkMessage mMessage;

    public ParcelableSocialNetworkMessage(SocialNetworkMessage message) {
        mMessage = message;
    }

    public ParcelableSocialNetworkMessage(Parcel in) {
        // Uses this class's loader so the nested message's concrete class can be resolved. A null
        // message written by writeToParcel reads back as null.
        mMessage = in.readParcelable(getClass().getClassLoader());
    }

    public SocialNetworkMessage getMessage() {
        return mMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags are passed as 0 rather than forwarded, so the nested message is always written
        // without the caller's write flags.
        dest.writeParcelable(mMessage, 0);
    }

    public static final Parcelable.Creator<ParcelableSocialNetworkMessage> CREATOR =
            new Parcelable.Creator<ParcelableSocialNetworkMessage>() {
                public ParcelableSocialNetworkMessage createFromParcel(Parcel in) {
                    return new ParcelableSocialNetworkMessage(in);
                }

                public ParcelableSocialNetworkMessage[] newArray(int size) {
                    return new ParcelableSocialNetworkMessage[size];
                }
            };
}
