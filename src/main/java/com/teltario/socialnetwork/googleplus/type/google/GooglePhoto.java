/*
 * Reads one photo or video entry into mostly fixed fields at construction. Only the album id and
 * the sequence number can change afterwards, so the entry's own album stays available through
 * getTrueAlbumId.
 */
package com.teltario.socialnetwork.googleplus.type.google;

import com.teltario.socialnetwork.googleplus.type.XmlElements;
import com.teltario.socialnetwork.googleplus.type.media.MediaGroup;
import com.teltario.socialnetwork.googleplus.util.Utility;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * One photo or video entry. The album id starts as the entry's own gphoto:albumid (the true album)
 * and may be replaced by a merged album's id.
 */
public class GooglePhoto {
    private final MediaGroup mMediaGroup;
    private final String mTrueAlbumId;
    private String mAlbumId;
    private final String mTitle;
    private final String mGphotoId;
    private final int mGphotoCommentCount;
    private final Date mPublishedDate;
    private final Date mUpdatedDate;
    /**
     * Not read from the entry; it is 0 until setSequenceNum is called.
     */
    private int mSequenceNum;

    public GooglePhoto(Element entry) {
        Element group = XmlElements.child(entry, "media:group");
        mMediaGroup = group == null ? null : new MediaGroup(group);
        mTrueAlbumId = XmlElements.text(entry, "gphoto:albumid");
        // Both ids start equal and setAlbumId changes only mAlbumId. For example, with true id "5"
        // reassigned to a merged album's id, getTrueAlbumId still returns "5".
        mAlbumId = mTrueAlbumId;
        mTitle = XmlElements.text(entry, "title");
        mGphotoId = XmlElements.text(entry, "gphoto:id");
        // A missing or non-numeric gphoto:commentCount reads as 0, so 0 does not prove the photo
        // has no comments.
        mGphotoCommentCount = XmlElements.number(entry, "gphoto:commentCount");
        String published = XmlElements.text(entry, "published");
        String updated = XmlElements.text(entry, "updated");
        mPublishedDate = published == null ? null : Utility.parseTimeStamp(published);
        // A date stays null when its element is absent, and parseTimeStamp is not called for it.
        mUpdatedDate = updated == null ? null : Utility.parseTimeStamp(updated);
    }

    public MediaGroup getMediaGroup() {
        return mMediaGroup;
    }

    public String getTrueAlbumId() {
        return mTrueAlbumId;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(String albumId) {
        mAlbumId = albumId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getGphotoId() {
        return mGphotoId;
    }

    public int getGphotoCommentCount() {
        return mGphotoCommentCount;
    }

    public Date getPublishedDate() {
        return mPublishedDate;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public int getSequenceNum() {
        return mSequenceNum;
    }

    public void setSequenceNum(int sequenceNum) {
        mSequenceNum = sequenceNum;
    }
}
