/*
 * Holds a check-in message, a place id, the tagged user ids and a timestamp.
 */
package com.teltario.socialnetwork.parameters;

public class CheckinParameters {
    private String mMessage = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mPlaceId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    /**
     * Defaults to an empty array. The three-argument constructor stores the caller's array
     * reference as given, so later changes to that array show through getUserIds.
     */
    private String[] mUserIds = new String[0];
    private long mTimestamp = 0;

    public CheckinParameters() {
        return;
    }

    public CheckinParameters(String message, String placeId, String[] userIds) {
        mMessage = message;
        mPlaceId = placeId;
        mUserIds = userIds;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public String[] getUserIds() {
        return mUserIds;
    }

    /**
     * 0 is the value until this is called, and the argument is stored without any check.
     */
    public void setTimestamp(long millisecond) {
        mTimestamp = millisecond;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

}
