/*
 * Holds an item id and id type for a notification request. The id is null after the no-argument
 * constructor.
 */
package com.teltario.socialnetwork.parameters;

public class NotificationParameters {
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private int mIdType = -1;

    public NotificationParameters() {
        return;
    }

    public NotificationParameters(String id, int idType) {
        mId = id;
        mIdType = idType;
    }

    public String getId() {
        return mId;
    }


}
