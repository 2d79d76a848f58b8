/*
 * Reads one comment entry into fixed fields at construction. A field whose child element is
 * missing stays null, including the author and the published date.
 */
package com.teltario.socialnetwork.googleplus.type.google;

import com.teltario.socialnetwork.googleplus.type.Author;
import com.teltario.socialnetwork.googleplus.type.XmlElements;
import com.teltario.socialnetwork.googleplus.util.Utility;

import org.w3c.dom.Element;

import java.util.Date;

/**
 * One comment entry of a photo's comments feed.
 */
public class GoogleComment {
    private final String mCommentId;
    private final Date mPublishedDate;
    private final String mContent;
    private final Author mAuthor;
    private final String mPhotoId;

    public GoogleComment(Element entry) {
        mCommentId = XmlElements.text(entry, "gphoto:id");
        String published = XmlElements.text(entry, "published");
        mPublishedDate = published == null ? null : Utility.parseTimeStamp(published);
        mContent = XmlElements.text(entry, "content");
        Element author = XmlElements.child(entry, "author");
        // An author element with no name, gphoto:user or gphoto:thumbnail still builds an Author,
        // with those fields null.
        mAuthor = author == null ? null : new Author(author);
        // The photo id comes from the comment entry itself, not from the feed head.
        mPhotoId = XmlElements.text(entry, "gphoto:photoid");
    }

    public String getCommentId() {
        return mCommentId;
    }

    public Date getPublishedDate() {
        return mPublishedDate;
    }

    public String getContent() {
        return mContent;
    }

    public Author getAuthor() {
        return mAuthor;
    }

    public String getPhotoId() {
        return mPhotoId;
    }
}
