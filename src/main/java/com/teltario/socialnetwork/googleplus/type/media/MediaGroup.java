/*
 * Builds the thumbnail and content lists from the group's direct children, in document order, at
 * construction. Only the title can be replaced afterwards.
 */
package com.teltario.socialnetwork.googleplus.type.media;

import com.teltario.socialnetwork.googleplus.type.XmlElements;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An entry's media:group: title, description, thumbnails and contents.
 */
public class MediaGroup {
    private String mMediaTitle;
    private final String mMediaDescription;
    private final List<MediaThumbnail> mThumbnails = new ArrayList<MediaThumbnail>();
    private final List<MediaContent> mContents = new ArrayList<MediaContent>();

    public MediaGroup(Element group) {
        mMediaTitle = XmlElements.text(group, "media:title");
        mMediaDescription = XmlElements.text(group, "media:description");
        // An empty group gives empty lists, not null, so callers can iterate without checks.
        for (Element e : XmlElements.children(group, "media:thumbnail")) mThumbnails.add(new MediaThumbnail(e));
        for (Element e : XmlElements.children(group, "media:content")) mContents.add(new MediaContent(e));
    }

    public String getMediaTitle() {
        return mMediaTitle;
    }

    /**
     * Replaces only the title; the media:title text is otherwise read once from the group.
     */
    public void setMediaTitle(String title) {
        mMediaTitle = title;
    }

    public String getMediaDescription() {
        return mMediaDescription;
    }

    /**
     * Returns the internal list as a Collection, so adding or removing through it changes this
     * group.
     */
    public Collection<MediaThumbnail> getMediaThumbnails() {
        return mThumbnails;
    }

    public Collection<MediaContent> getMediaContents() {
        return mContents;
    }
}
