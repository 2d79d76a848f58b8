/*
 * Selects a list of users by a list source number, an owner id and id type, and limit and offset
 * paging.
 */
package com.teltario.socialnetwork.parameters;

public class UserParameters {
    private int mUserListSource = -1;
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private int mIdType = -1;
    private int mOffset = -1;
    private int mLimit = -1;

    public UserParameters() {
        return;
    }

    /**
     * Arguments give limit before offset, and both are int, so swapped values still compile. With
     * the no-argument constructor every field stays at -1 or null.
     */
    public UserParameters(int userListSource, String id, int idType, int limit, int offset) {
        mUserListSource = userListSource;
        mId = id;
        mIdType = idType;
        mLimit = limit;
        mOffset = offset;
    }

    public int getUserListSource() {
        return mUserListSource;
    }


    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setIdType(int idType) {
        mIdType = idType;
    }

    public int getIdType() {
        return mIdType;
    }

    public int getLimit() {
        return mLimit;
    }

    public int getOffset() {
        return mOffset;
    }

}
