/*
 * Adds setters for id and source and appends the id to the parcel after the inherited fields. The
 * cursor and parcel constructors only delegate to SocialNetworkLocation.
 */
package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location that also carries its id through a parcel. It writes the id after the base fields;
 * SocialNetworkLocation.readFromParcel reads it back, seeing this class type.
 */
public class DetailSocialNetworkLocation extends SocialNetworkLocation {

    public static final Parcelable.Creator<DetailSocialNetworkLocation> CREATOR
            = new Parcelable.Creator<DetailSocialNetworkLocation>() {
        public DetailSocialNetworkLocation[] newArray(int size) {
            return new DetailSocialNetworkLocation[size];
        }

        public DetailSocialNetworkLocation createFromParcel(Parcel in) {
            return new DetailSocialNetworkLocation(in);
        }
    };

    public DetailSocialNetworkLocation() {
        // Only the no-argument form passes this class's simple name up to the base constructor;
        // the cursor and parcel forms do not.
        super(DetailSocialNetworkLocation.class.getSimpleName());
    }

    public DetailSocialNetworkLocation(Cursor cursor) {
        super(cursor);
    }

    public DetailSocialNetworkLocation(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The inherited fields must be written first, because reading consumes them in that order
        // before the trailing id; writing mId earlier would shift every read after it.
        super.writeToParcel(dest, flags);
        dest.writeString(mId);
    }

    public void setId(String id) {
        mId = id;
    }

    public void setSource(int source) {
        mSource = source;
    }
}
