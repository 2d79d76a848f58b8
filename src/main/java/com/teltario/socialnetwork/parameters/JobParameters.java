/*
 * Holds an item id and a bookmark flag, both set through setters. The id starts as null and the
 * flag starts as false.
 */
package com.teltario.socialnetwork.parameters;

public class JobParameters {
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private int mIdType = -1;
    private boolean mIsBookmark = false;

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public boolean getIsBookmark() {
        return mIsBookmark;
    }

    public void setIsBookmark(boolean isBookmark) {
        mIsBookmark = isBookmark;
    }
}
