/*
 * Carries the content and audience settings for a post: text, ids, a local picture path,
 * visibility and several flags. Only some fields have setters, and the rest keep their initial
 * values. Those initial values differ by field: null for ids and message, empty strings for title,
 * safety level, content type and hidden, and fixed booleans for the flags.
 */
package com.teltario.socialnetwork.parameters;

import java.util.Collection;

public class PostParameters {
    /**
     * Starts at 17 and changes only through setPostType.
     */
    private int mPostType = 17;
    private String mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mAlbumId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mPhotoId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mMessage = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mUrl = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mLocalPictureUrl = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mPostId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private boolean mIsLike = false;
    /**
     * Defaults to CONNECTIONS_ONLY, and setVisibility stores its argument as given, including
     * null.
     */
    private VisibilityFlag mVisibility = VisibilityFlag.CONNECTIONS_ONLY;
    /**
     * A public field that callers read and write directly. Unlike the id and message fields, it
     * starts as an empty string, not null.
     */
    public String mTitle = "";
    /**
     * Starts as null, so callers of getTags must handle a null collection.
     */
    private Collection<String> mTags = null;
    /**
     * isPublic defaults to true, while isFriend and isFamily default to false.
     */
    private boolean mIsPublic = true;
    private boolean mIsFriend = false;
    private boolean mIsFamily = false;
    private String mSafetyLevel = "";
    private String mContentType = "";
    private String mHidden = "";
    private boolean mIsAsync = false;

    public void setPostType(int postType) {
        mPostType = postType;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setLocalPictureUrl(String localPictureUrl) {
        mLocalPictureUrl = localPictureUrl;
    }

    public String getLocalPictureUrl() {
        return mLocalPictureUrl;
    }

    public void setPostId(String postId) {
        mPostId = postId;
    }

    public String getPostId() {
        return mPostId;
    }

    public Collection<String> getTags() {
        return mTags;
    }

    public boolean isPublic() {
        return mIsPublic;
    }

    public boolean isFriend() {
        return mIsFriend;
    }

    public boolean isFamily() {
        return mIsFamily;
    }

    public String getSafetyLevel() {
        return mSafetyLevel;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getHidden() {
        return mHidden;
    }

    public boolean isAsync() {
        return mIsAsync;
    }

    public VisibilityFlag getVisibility() {
        return mVisibility;
    }

    public void setVisibility(VisibilityFlag visibility) {
        mVisibility = visibility;
    }
}
