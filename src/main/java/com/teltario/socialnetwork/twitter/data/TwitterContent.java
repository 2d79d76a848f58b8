/*
 * Plain holder for one tweet's text and media addresses. It is filled field by field through its
 * setters, and nothing is checked or derived; any field that was never set reads back as null.
 */
package com.teltario.socialnetwork.twitter.data;

/**
 * What a tweet shows: its text and the last photo, video or link it carries.
 */
public class TwitterContent {
    private String message;
    private String imgSrc;
    private String youTubeSrc;
    private String linkSrc;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    /**
     * Each setter keeps a single address per kind and replaces any earlier one, so a later photo
     * overwrites the first.
     */
    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    public String getYouTubeSrc() {
        return youTubeSrc;
    }

    public void setYouTubeSrc(String youTubeSrc) {
        this.youTubeSrc = youTubeSrc;
    }

    public String getLinkSrc() {
        return linkSrc;
    }

    public void setLinkSrc(String linkSrc) {
        this.linkSrc = linkSrc;
    }
}
