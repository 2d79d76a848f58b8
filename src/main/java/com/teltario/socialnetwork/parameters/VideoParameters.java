/*
 * Holds a video's title, message and local file path from the constructor, and an id that is set
 * later through setId.
 */
package com.teltario.socialnetwork.parameters;

public class VideoParameters {
    private String mTitle = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mMessage = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    /**
     * Read back through getPath, not through a getter named after the field.
     */
    private String mLocalPath = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    /**
     * Null until setId is called, including after the three-argument constructor.
     */
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;

    public VideoParameters() {
        return;
    }

    public VideoParameters(String title, String msg, String path) {
        mTitle = title;
        mMessage = msg;
        mLocalPath = path;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getPath() {
        return mLocalPath;
    }

    public void setId(String vid) {
        mId = vid;
    }

    public String getId() {
        return mId;
    }

}
