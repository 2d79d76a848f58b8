/*
 * Describes a like action on an item given by id and id type, with a boolean flag read back
 * through getIsLike. String fields start as null.
 */
package com.teltario.socialnetwork.parameters;

public class LikeParameters {
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private int mIdType = -1;
    private boolean mIsLike = false;
    private String mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mComment = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;

    public LikeParameters() {
        return;
    }

    /**
     * Only the id, id type and flag are set here. After the no-argument constructor the id type
     * stays -1 and the flag stays false.
     */
    public LikeParameters(String id, int idType, boolean isLike) {
        mId = id;
        mIdType = idType;
        mIsLike = isLike;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public int getIdType() {
        return mIdType;
    }

    public boolean getIsLike() {
        return mIsLike;
    }
}
