/*
 * Adds one settable album id to the shared photo fields; it is null until set and nothing here
 * derives it.
 */
package com.teltario.socialnetwork.googleplus.type.common;

import com.teltario.socialnetwork.data.SNSPhoto;

/**
 * A Picasa photo; the true album id is the album the photo is stored in.
 */
public class PicasaPhoto extends SNSPhoto {
    private String mTrueAlbumId;

    public String getTrueAlbumId() {
        return mTrueAlbumId;
    }

    public void setTrueAlbumId(String albumId) {
        mTrueAlbumId = albumId;
    }
}
