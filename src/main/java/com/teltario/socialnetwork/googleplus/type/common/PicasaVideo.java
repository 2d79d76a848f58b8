/*
 * Mirrors PicasaPhoto for videos: one settable album id, null until set, on top of the shared
 * media fields.
 */
package com.teltario.socialnetwork.googleplus.type.common;

import com.teltario.socialnetwork.data.SNSMedia;

/**
 * A Picasa video; the true album id is the album the video is stored in.
 */
public class PicasaVideo extends SNSMedia {
    private String mTrueAlbumId;

    public String getTrueAlbumId() {
        return mTrueAlbumId;
    }

    public void setTrueAlbumId(String albumId) {
        mTrueAlbumId = albumId;
    }
}
