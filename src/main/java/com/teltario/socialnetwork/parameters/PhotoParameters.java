/*
 * Holds ids and paging values for a photo request. It is built either empty and filled by setters,
 * or through the four- or five-argument constructor. String fields start as null and int fields
 * start at -1.
 */
package com.teltario.socialnetwork.parameters;

public class PhotoParameters {
    private String mAccountId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    /**
     * A second id slot, read and written only through setId2 and getId2 and kept separate from
     * mId.
     */
    private String mId2 = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mSpecialAlbumId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private int mIdType = -1;
    private int mOffset = -1;
    private int mLimit = -1;
    private String mPassword = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;

    public PhotoParameters() {
        return;
    }

    /**
     * Arguments give limit before offset, the reverse of the field order. Both are int, so swapped
     * arguments still compile.
     */
    public PhotoParameters(String id, int idType, int limit, int offset) {
        mId = id;
        mIdType = idType;
        mLimit = limit;
        mOffset = offset;
    }

    /**
     * Delegates to the four-argument constructor first and then adds the account id. For example,
     * ("a", "p", 1, 20, 0) stores account "a", id "p", id type 1, limit 20 and offset 0.
     */
    public PhotoParameters(String accountId, String id, int idType, int limit, int offset) {
        this(id, idType, limit, offset);
        mAccountId = accountId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setId2(String id) {
        mId2 = id;
    }

    public String getId2() {
        return mId2;
    }

    public void setSpecialAlbumId(String albumId) {
        mSpecialAlbumId = albumId;
    }

    public String getSpecialAlbumId() {
        return mSpecialAlbumId;
    }

    public void setIdType(int idType) {
        mIdType = idType;
    }

    public int getIdType() {
        return mIdType;
    }


    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
