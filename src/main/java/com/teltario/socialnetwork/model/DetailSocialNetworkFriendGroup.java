/*
 * Adds a settable id and source to SocialNetworkFriendGroup and carries the id through a Parcel
 * after the parent's fields.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A wrapper of {@link com.teltario.socialnetwork.model.SocialNetworkFriendGroup} for detail information other than list information.
 */
public class DetailSocialNetworkFriendGroup extends SocialNetworkFriendGroup {

    /**
     * Parcelable member field.
     */
    public static final Parcelable.Creator<DetailSocialNetworkFriendGroup> CREATOR
            = new Parcelable.Creator<DetailSocialNetworkFriendGroup>() {
        public DetailSocialNetworkFriendGroup[] newArray(int size) {
            return new DetailSocialNetworkFriendGroup[size];
        }

        public DetailSocialNetworkFriendGroup createFromParcel(Parcel in) {
            return new DetailSocialNetworkFriendGroup(in);
        }
    };

    public DetailSocialNetworkFriendGroup() {
    }

    /**
     * The parent's fields are read first and the id last, the same order writeToParcel uses;
     * changing one means changing the other.
     */
    public DetailSocialNetworkFriendGroup(Parcel in) {
        super(in);
        mId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after the parent's data so that the Parcel constructor finds it at the end.
        dest.writeString(mId);
    }

    public void setId(String id) {
        mId = id;
    }

    public void setSource(int source) {
        mSource = source;
    }

}
