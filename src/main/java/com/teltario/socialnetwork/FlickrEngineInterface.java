/*
 * Adds one Flickr-only call, for album comments, to the shared social network operations; failure
 * throws SNSException.
 */
package com.teltario.socialnetwork;

import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.parameters.CommentParameters;

/**
 * The Flickr operations the service calls beyond SocialNetworkOperation.
 */
public interface FlickrEngineInterface extends SocialNetworkOperation {
    boolean addAlbumComments(CommentParameters param) throws SNSException;
}
