/*
 * Collects the ids, message and paging values for a comment request in one mutable object filled
 * through setters. String fields start as null through PARAMETER_WITH_NO_USE_STRING, and int
 * fields start at -1. These are the values a getter returns for anything that was never set.
 */
package com.teltario.socialnetwork.parameters;

public class CommentParameters {
    private String mAccountId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mAlbumId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mSpecialAlbumId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mObjectId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    /**
     * Separate from mObjectId and mCid, so getId returns only what setId stored.
     */
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private int mIdType = -1;
    /**
     * Read and written through setCommentId and getCommentId, not through setId.
     */
    private String mCid = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mMessage = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mReceiverName = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    /**
     * Stays -1 until setTotalCount is called.
     */
    private int mTotalCount = -1;
    private int mQuantity = -1;
    private int mOffset = -1;
    private int mRRPostType = -1;

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAlbumId(String albumId) {
        mAlbumId = albumId;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setSpecialAlbumId(String albumId) {
        mSpecialAlbumId = albumId;
    }

    public String getSpecialAlbumId() {
        return mSpecialAlbumId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setCommentId(String cid) {
        mCid = cid;
    }

    public String getCommentId() {
        return mCid;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Any int is stored as given with no range check, so negative values other than -1 are kept
     * too.
     */
    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    /**
     * Stored as given, so 0 and -1 are distinct values: 0 is a real offset and -1 is the initial
     * value.
     */
    public void setOffset(int offset) {
        mOffset = offset;
    }

    public int getOffset() {
        return mOffset;
    }

    public String getReceiverName() {
        return mReceiverName;
    }

    /**
     * mIdType keeps -1 until this runs, so getIdType returns -1 for an object that never set it.
     */
    public void setIdType(int idType) {
        mIdType = idType;
    }

    public int getIdType() {
        return mIdType;
    }

    public void setRRPostType(int type) {
        mRRPostType = type;
    }
}
