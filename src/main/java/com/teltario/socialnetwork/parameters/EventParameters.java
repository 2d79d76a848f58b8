/*
 * Read-only pair of an event id and a viewer id, set once by the constructor and exposed through
 * getters. Nulls pass through as given.
 */
package com.teltario.socialnetwork.parameters;

/**
 * Names an event and the user who views it.
 */
public class EventParameters {
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mViewerId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;

    public EventParameters(String id, String viewerId) {
        mId = id;
        mViewerId = viewerId;
    }

    public String getId() {
        return mId;
    }

    public String getViewerId() {
        return mViewerId;
    }
}
