/*
 * Mutable holder for one page of photos. Only the album info and the photo list have getters; the
 * location and the print and download flags are set but not read here.
 */
package com.teltario.socialnetwork.googleplus.type.collection;

import com.teltario.socialnetwork.googleplus.type.AlbumBasicInfo;
import com.teltario.socialnetwork.googleplus.type.GeorssWhere;
import com.teltario.socialnetwork.googleplus.type.google.GooglePhoto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One page of an album's photos feed: the album's fields and its photos (a list that callers may
 * add to).
 */
public class GooglePhotos {
    private AlbumBasicInfo mAlbumBasicInfo;
    private GeorssWhere mGeorssWhere;
    private boolean mGphotoAllowPrints;
    private boolean mGphotoAllowDownloads;
    /**
     * Starts empty, and setPhotos always replaces it with a new list, so getPhotos never returns
     * null.
     */
    private List<GooglePhoto> mPhotos = new ArrayList<GooglePhoto>();

    public AlbumBasicInfo getAlbumBasicInfo() {
        return mAlbumBasicInfo;
    }

    public void setAlbumBasicInfo(AlbumBasicInfo albumBasicInfo) {
        mAlbumBasicInfo = albumBasicInfo;
    }

    public void setGeorssWhere(GeorssWhere georssWhere) {
        mGeorssWhere = georssWhere;
    }

    public void setGphotoAllowPrints(boolean allow) {
        mGphotoAllowPrints = allow;
    }

    public void setGphotoAllowDownloads(boolean allow) {
        mGphotoAllowDownloads = allow;
    }

    public List<GooglePhoto> getPhotos() {
        return mPhotos;
    }

    /**
     * Copies the argument, so later changes to it do not reach this page; a null argument makes
     * the ArrayList constructor throw.
     */
    public void setPhotos(Collection<GooglePhoto> photos) {
        mPhotos = new ArrayList<GooglePhoto>(photos);
    }
}
