/*
 * Reads three direct children of an author element into fixed fields. A field is null when its
 * child is missing, and text is kept untrimmed as the document gives it.
 */
package com.teltario.socialnetwork.googleplus.type;

import org.w3c.dom.Element;

/**
 * An entry's Atom author with its gphoto:user and gphoto:thumbnail.
 */
public class Author {
    private final String mName;
    private final String mGphotoUser;
    private final String mGphotoThumbnail;

    public Author(Element author) {
        mName = XmlElements.text(author, "name");
        mGphotoUser = XmlElements.text(author, "gphoto:user");
        mGphotoThumbnail = XmlElements.text(author, "gphoto:thumbnail");
    }

    public String getName() {
        return mName;
    }

    public String getGphotoUser() {
        return mGphotoUser;
    }

    public String getGphotoThumbnail() {
        return mGphotoThumbnail;
    }
}
