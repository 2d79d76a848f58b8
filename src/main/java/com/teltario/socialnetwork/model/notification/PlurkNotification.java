/*
 * Adds no fields to SocialNetworkNotification; it only fixes the source tag for new instances and
 * supplies the CREATOR that Android's Parcel machinery needs to rebuild this exact subclass.
 */
package com.teltario.socialnetwork.model.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Plurk-sourced notification; it parcels the base notification fields only.
 */
public class PlurkNotification extends SocialNetworkNotification {
    public static final Parcelable.Creator<PlurkNotification> CREATOR = new Parcelable.Creator<PlurkNotification>() {
        @Override
        public PlurkNotification[] newArray(final int size) {
            return new PlurkNotification[size];
        }

        @Override
        public PlurkNotification createFromParcel(final Parcel parcel) {
            return new PlurkNotification(parcel);
        }
    };

    public PlurkNotification() {
        super();
        mSource = 4;
    }

    /**
     * mSource is not set here, so a parcelled notification keeps only what super(parcel) restores.
     */
    public PlurkNotification(final Parcel parcel) {
        super(parcel);
    }
}
