/*
 * Names one item by id and id type and attaches a PostCategoryFlag to it. The flag defaults to
 * PROMOTION when the no-argument constructor is used.
 */
package com.teltario.socialnetwork.parameters;

public class FlagParameters {
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private int mIdType = -1;
    private PostCategoryFlag mPostCategoryFlag = PostCategoryFlag.PROMOTION;

    public FlagParameters() {
        return;
    }

    /**
     * Stores the flag as given, so a null argument replaces the PROMOTION default with null.
     */
    public FlagParameters(String id, int idType, PostCategoryFlag postCategoryFlag) {
        mId = id;
        mIdType = idType;
        mPostCategoryFlag = postCategoryFlag;
    }

    public String getId() {
        return mId;
    }

    public PostCategoryFlag getPostCategoryFlag() {
        return mPostCategoryFlag;
    }
}
