/*
 * Carries album data for a request. The name and message come from the constructor, and the user
 * id and album id are set afterwards.
 */
package com.teltario.socialnetwork.parameters;

public class AlbumParameters {
    /**
     * Every field starts as PARAMETER_WITH_NO_USE_STRING, which is null, so a getter returns null
     * for anything that was never set.
     */
    private String mAlbumId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mAlbumName = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mMessage = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mPrimaryPhotoId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;

    public AlbumParameters() {
        return;
    }

    public AlbumParameters(String albumName, String msg) {
        mAlbumName = albumName;
        mMessage = msg;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getName() {
        return mAlbumName;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setAlbumId(String aid) {
        mAlbumId = aid;
    }

    public String getAlbumId() {
        return mAlbumId;
    }

}
