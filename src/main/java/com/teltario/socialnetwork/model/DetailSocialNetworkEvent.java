/*
 * Adds no fields or parcel data: each constructor hands its cursor or parcel straight to
 * SocialNetworkEvent, so this type's parcel layout is exactly the base layout.
 */
package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event with the detail a single-event query gives; the same fields as SocialNetworkEvent.
 */
public class DetailSocialNetworkEvent extends SocialNetworkEvent {

    /**
     * Rebuilds a parcel as a DetailSocialNetworkEvent rather than as the base type, so the
     * subclass survives unparcelling.
     */
    public static final Parcelable.Creator<DetailSocialNetworkEvent> CREATOR
            = new Parcelable.Creator<DetailSocialNetworkEvent>() {
        public DetailSocialNetworkEvent[] newArray(int size) {
            return new DetailSocialNetworkEvent[size];
        }

        public DetailSocialNetworkEvent createFromParcel(Parcel in) {
            return new DetailSocialNetworkEvent(in);
        }
    };

    public DetailSocialNetworkEvent() {
    }

    public DetailSocialNetworkEvent(Cursor cursor) {
        super(cursor);
    }

    public DetailSocialNetworkEvent(Parcel in) {
        super(in);
    }
}
