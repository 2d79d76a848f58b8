/*
 * Reads album fields from the given element's direct children only, so it works on an album entry
 * and on a photos-feed head alike. Missing values become null, NORMAL or 0.
 */
package com.teltario.socialnetwork.googleplus.type;

import com.teltario.socialnetwork.googleplus.constants.ALBUM_TYPE;

import org.w3c.dom.Element;

import java.util.List;

/**
 * The gphoto:* album fields of an album entry or of a photos feed's head.
 */
public class AlbumBasicInfo {
    private String mAlbumId;
    private ALBUM_TYPE mAlbumType;
    /**
     * The constructor never sets this, so it stays null until setBuzzAlbumIds is called.
     */
    private List<String> mBuzzAlbumIds;
    private int mGphotoNumPhotos;
    private String mGphotoUser;

    public AlbumBasicInfo(Element element) {
        mAlbumId = XmlElements.text(element, "gphoto:id");
        mAlbumType = ALBUM_TYPE.fromContent(XmlElements.text(element, "gphoto:albumType"));
        // An absent or non-numeric gphoto:numphotos gives 0; for example "12 " gives 12 but "1.2"
        // gives 0.
        mGphotoNumPhotos = XmlElements.number(element, "gphoto:numphotos");
        // Has no setter, so the owner is fixed at construction.
        mGphotoUser = XmlElements.text(element, "gphoto:user");
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(String albumId) {
        mAlbumId = albumId;
    }

    public ALBUM_TYPE getAlbumType() {
        return mAlbumType;
    }

    public void setAlbumType(ALBUM_TYPE albumType) {
        mAlbumType = albumType;
    }

    public List<String> getBuzzAlbumIds() {
        return mBuzzAlbumIds;
    }

    public void setBuzzAlbumIds(List<String> buzzAlbumIds) {
        mBuzzAlbumIds = buzzAlbumIds;
    }

    public int getGphotoNumPhotos() {
        return mGphotoNumPhotos;
    }

    public void setGphotoNumPhotos(int numPhotos) {
        mGphotoNumPhotos = numPhotos;
    }

    public String getGphotoUser() {
        return mGphotoUser;
    }
}
