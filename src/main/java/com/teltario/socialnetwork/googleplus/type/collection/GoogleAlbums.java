/*
 * Mutable holder filled through setters. Both fields are null until set, and the albums collection
 * is stored and returned as the same reference, without a copy.
 */
package com.teltario.socialnetwork.googleplus.type.collection;

import com.teltario.socialnetwork.googleplus.type.UserSpaceInfo;
import com.teltario.socialnetwork.googleplus.type.google.GoogleAlbum;

import java.util.Collection;

/**
 * A user's albums feed: the owner and the albums.
 */
public class GoogleAlbums {
    private UserSpaceInfo mUserSpaceInfo;
    private Collection<GoogleAlbum> mAlbums;

    public void setUserSpaceInfo(UserSpaceInfo userSpaceInfo) {
        mUserSpaceInfo = userSpaceInfo;
    }

    public UserSpaceInfo getUserSpaceInfo() {
        return mUserSpaceInfo;
    }

    public Collection<GoogleAlbum> getAlbums() {
        return mAlbums;
    }

    /**
     * Changes the caller later makes to this collection show through getAlbums.
     */
    public void setAlbums(Collection<GoogleAlbum> albums) {
        mAlbums = albums;
    }
}
