/*
 * Keeps a thumbnail's url and size; the url is empty when absent, and width or height is 0 when
 * missing.
 */
package com.teltario.socialnetwork.googleplus.type.media;

import com.teltario.socialnetwork.googleplus.type.XmlElements;

import org.w3c.dom.Element;

/**
 * One media:thumbnail of a media group.
 */
public class MediaThumbnail {
    private final String mUrl;
    private final int mWidth;
    private final int mHeight;

    public MediaThumbnail(Element thumbnail) {
        mUrl = thumbnail.getAttribute("url");
        mWidth = XmlElements.attrNumber(thumbnail, "width");
        mHeight = XmlElements.attrNumber(thumbnail, "height");
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Width times height in int, 0 when either is missing; for example 72 by 48 gives 3456.
     */
    public int getAreaSize() {
        return mWidth * mHeight;
    }
}
