/*
 * Holds the target and window for a stream request: a stream type, an item id and id type, a time
 * range, an offset and a quantity, plus mute and replurk switches. Numbers start at -1 and strings
 * start as null. The seven-argument constructor or setTimeParameters fills the window in one call.
 */
package com.teltario.socialnetwork.parameters;

public class StreamParameters {
    private int mStreamType = -1;
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private int mIdType = -1;
    private boolean mRetweet = false;
    private boolean mMute = false;
    private boolean mReplurk = false;
    private String mLinkedinType = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mUsername = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private long mBeginTime = -1;
    private long mEndTime = -1;
    private String mBeginId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mEndId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private int mOffset = -1;
    private int mQuantity = -1;

    public StreamParameters() {
        return;
    }

    /**
     * beginId and endId are not taken here and stay null, so getBeginId and getEndId return null
     * for objects built this way.
     */
    public StreamParameters(int streamType, String id, int idType, long beginTime, long endTime, int offset, int quantity) {
        mStreamType = streamType;
        mId = id;
        mIdType = idType;
        mBeginTime = beginTime;
        mEndTime = endTime;
        mOffset = offset;
        mQuantity = quantity;
    }

    public void setStreamType(int streamType) {
        mStreamType = streamType;
    }

    public int getStreamType() {
        return mStreamType;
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

    /**
     * Replaces all four window values at once. For example, (1000L, 2000L, 0, 50) sets begin 1000,
     * end 2000, offset 0 and quantity 50, and leaves stream type and id untouched.
     */
    public void setTimeParameters(long beginTime, long endTime, int offset, int quantity) {
        mBeginTime = beginTime;
        mEndTime = endTime;
        mOffset = offset;
        mQuantity = quantity;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public String getBeginId() {
        return mBeginId;
    }

    public String getEndId() {
        return mEndId;
    }

    public boolean isMute() {
        return mMute;
    }

    /**
     * Mute and replurk are independent booleans that start false, and each setter changes only its
     * own flag.
     */
    public void setMute(boolean isMute) {
        mMute = isMute;
    }

    public boolean isReplurk() {
        return mReplurk;
    }

    public void setReplurk(boolean isReplurk) {
        mReplurk = isReplurk;
    }
}
