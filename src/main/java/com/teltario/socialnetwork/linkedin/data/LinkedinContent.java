/*
 * Plain data holder with only getters and setters. Every field is null until set, and both lists
 * are stored and returned as the caller's own references, without copies.
 */
package com.teltario.socialnetwork.linkedin.data;

import java.util.List;

/**
 * What a LinkedIn update shows: its text, the shared link with its title, description and
 * picture, the share id, a location, and the people or text lines it names.
 */
public class LinkedinContent {
    private String mMessage;
    private String mTitle;
    private String mDescription;
    private String mLinkSrc;
    /**
     * One of two separate image URLs; nothing here derives one from the other or picks between
     * them.
     */
    private String mThumbnailUrl;
    private String mPictureUrl;
    /**
     * Stored apart from the link fields; nothing here ties it to mLinkSrc.
     */
    private String mShareId;
    /**
     * Free-form text with no format check.
     */
    private String mLocation;
    /**
     * Set as a whole list, so changes the caller makes after setAttachedPerson show through
     * getAttachedPerson.
     */
    private List<LinkedinUser> mAttachedPerson;
    /**
     * Free text lines kept apart from the person list; either may be null while the other is set.
     */
    private List<String> mAttachedData;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getLinkSrc() {
        return mLinkSrc;
    }

    public void setLinkSrc(String linkSrc) {
        mLinkSrc = linkSrc;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        mThumbnailUrl = thumbnailUrl;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        mPictureUrl = pictureUrl;
    }

    public String getShareId() {
        return mShareId;
    }

    public void setShareId(String shareId) {
        mShareId = shareId;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public List<LinkedinUser> getAttachedPerson() {
        return mAttachedPerson;
    }

    public void setAttachedPerson(List<LinkedinUser> attachedPerson) {
        mAttachedPerson = attachedPerson;
    }

    public List<String> getAttachedData() {
        return mAttachedData;
    }

    public void setAttachedData(List<String> attachedData) {
        mAttachedData = attachedData;
    }
}
