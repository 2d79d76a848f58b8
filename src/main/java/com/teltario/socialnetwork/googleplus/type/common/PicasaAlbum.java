/*
 * Plain holder that extends the shared album; every field is null until its setter runs.
 */
package com.teltario.socialnetwork.googleplus.type.common;

import com.teltario.socialnetwork.data.SNSAlbum;

import java.util.List;

/**
 * A Picasa album with its GData album type and, for the merged "Photos from posts" album, the ids
 * of the albums it joins.
 */
public class PicasaAlbum extends SNSAlbum {
    /**
     * Kept as raw text, unlike the ALBUM_TYPE enum used while parsing.
     */
    private String mAlbumType;
    private List<String> mBuzzAlbumIds;
    private String mAlbumCoverUri;

    public String getAlbumType() {
        return mAlbumType;
    }

    public void setAlbumType(String albumType) {
        mAlbumType = albumType;
    }

    public List<String> getBuzzAlbumIds() {
        return mBuzzAlbumIds;
    }

    /**
     * Stores the list reference as given, so the caller and this album share it.
     */
    public void setBuzzAlbumIds(List<String> buzzAlbumIds) {
        mBuzzAlbumIds = buzzAlbumIds;
    }

    public String getAlbumCoverUri() {
        return mAlbumCoverUri;
    }

    public void setAlbumCoverUri(String uri) {
        mAlbumCoverUri = uri;
    }
}
