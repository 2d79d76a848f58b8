/*
 * Sets the source to 8 when built empty or from an id; the parcel constructor relies entirely on
 * the superclass.
 */
package com.teltario.socialnetwork.model.media;

import android.os.Parcel;

public class RenrenPhoto extends SocialNetworkPhoto {
    public RenrenPhoto(){
        mSource = 8;
    }
    public RenrenPhoto(String id){
        super(id);
        mSource = 8;
    }
    public RenrenPhoto(Parcel in){
        super(in);
    }
}
