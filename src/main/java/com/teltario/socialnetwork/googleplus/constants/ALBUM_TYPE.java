/*
 * Turns the feed's album-type text into a constant; the match is exact and case-sensitive.
 */
package com.teltario.socialnetwork.googleplus.constants;

/**
 * Album kinds as the GData feed names them in gphoto:albumType; albums without that element are
 * NORMAL.
 */
public enum ALBUM_TYPE {
    NORMAL(""), BUZZ("Buzz");

    private final String mContent;

    ALBUM_TYPE(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }

    /**
     * Null or unknown text falls back to NORMAL, so "buzz" in lower case and null both give
     * NORMAL.
     */
    public static ALBUM_TYPE fromContent(String content) {
        for (ALBUM_TYPE type : values()) {
            if (type.mContent.equals(content)) return type;
        }
        return NORMAL;
    }
}
