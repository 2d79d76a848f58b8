/*
 * Captures one rendition's attributes at construction. Strings are empty, not null, when absent,
 * and width or height is 0 when missing or non-numeric.
 */
package com.teltario.socialnetwork.googleplus.type.media;

import com.teltario.socialnetwork.googleplus.type.XmlElements;

import org.w3c.dom.Element;

/**
 * One media:content of a media group (a rendition of the photo or video).
 */
public class MediaContent {
    private final String mUrl;
    private final String mType;
    private final String mMedium;
    private final int mWidth;
    private final int mHeight;

    public MediaContent(Element content) {
        mUrl = content.getAttribute("url");
        mType = content.getAttribute("type");
        mMedium = content.getAttribute("medium");
        mWidth = XmlElements.attrNumber(content, "width");
        mHeight = XmlElements.attrNumber(content, "height");
    }

    public String getUrl() {
        return mUrl;
    }

    public String getType() {
        return mType;
    }

    public String getMedium() {
        return mMedium;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Computed in int: 1600 by 1200 gives 1920000. The result is 0 if either side is missing, and
     * products above 2147483647 wrap to negative.
     */
    public int getAreaSize() {
        return mWidth * mHeight;
    }
}
