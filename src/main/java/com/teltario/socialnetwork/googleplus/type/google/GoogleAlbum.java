/*
 * Parses one album entry in its constructor. The gphoto fields go to AlbumBasicInfo, and the media
 * group, rights, links and timestamps come from direct children. Only the album info and the
 * sequence number can change later.
 */
package com.teltario.socialnetwork.googleplus.type.google;

import com.teltario.socialnetwork.googleplus.type.AlbumBasicInfo;
import com.teltario.socialnetwork.googleplus.type.Link;
import com.teltario.socialnetwork.googleplus.type.XmlElements;
import com.teltario.socialnetwork.googleplus.type.media.MediaGroup;
import com.teltario.socialnetwork.googleplus.util.Utility;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One album entry of a user's albums feed.
 */
public class GoogleAlbum {
    private AlbumBasicInfo mAlbumBasicInfo;
    private final MediaGroup mMediaGroup;
    private final String mRights;
    private final List<Link> mLinks = new ArrayList<Link>();
    private final Date mPublishedDate;
    private final Date mUpdatedDate;
    /**
     * Not read from the entry; it stays 0 until setSequenceNum, so callers must assign any
     * ordering themselves.
     */
    private int mSequenceNum;

    public GoogleAlbum(Element entry) {
        mAlbumBasicInfo = new AlbumBasicInfo(entry);
        Element group = XmlElements.child(entry, "media:group");
        // A missing media:group leaves this null, so callers must check it before reading titles
        // or thumbnails.
        mMediaGroup = group == null ? null : new MediaGroup(group);
        mRights = XmlElements.text(entry, "rights");
        // Keeps every link child in document order; getLinks hands out this internal list as an
        // Iterable.
        for (Element e : XmlElements.children(entry, "link")) mLinks.add(new Link(e));
        String published = XmlElements.text(entry, "published");
        String updated = XmlElements.text(entry, "updated");
        // Parsing runs only when a value is present, so a missing timestamp gives a null date and
        // parseTimeStamp is never called for it.
        mPublishedDate = published == null ? null : Utility.parseTimeStamp(published);
        mUpdatedDate = updated == null ? null : Utility.parseTimeStamp(updated);
    }

    public AlbumBasicInfo getAlbumBasicInfo() {
        return mAlbumBasicInfo;
    }

    public void setAlbumBasicInfo(AlbumBasicInfo info) {
        mAlbumBasicInfo = info;
    }

    public MediaGroup getMediaGroup() {
        return mMediaGroup;
    }

    public String getRights() {
        return mRights;
    }

    public Iterable<Link> getLinks() {
        return mLinks;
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
