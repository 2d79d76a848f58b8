/*
 * Pairs the feed owner with its comments, both fixed at construction. The comments collection is
 * kept as passed, so changes the caller makes to it later show through getComments.
 */
package com.teltario.socialnetwork.googleplus.type.collection;

import com.teltario.socialnetwork.googleplus.type.UserSpaceInfo;
import com.teltario.socialnetwork.googleplus.type.google.GoogleComment;

import java.util.Collection;

/**
 * A photo's comments feed: the photo's owner and the comments.
 */
public class GoogleComments {
    private final UserSpaceInfo mUserSpaceInfo;
    private final Collection<GoogleComment> mComments;

    public GoogleComments(UserSpaceInfo userSpaceInfo, Collection<GoogleComment> comments) {
        mUserSpaceInfo = userSpaceInfo;
        mComments = comments;
    }

    public UserSpaceInfo getUserSpaceInfo() {
        return mUserSpaceInfo;
    }

    public Collection<GoogleComment> getComments() {
        return mComments;
    }
}
