/*
 * Adds one Sina Weibo call to the shared dispatcher contract: replying to a comment, with the
 * outcome returned as a boolean.
 */
package com.teltario.socialnetwork;

import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.parameters.CommentParameters;

/**
 * The Sina Weibo operations the service calls beyond SocialNetworkOperation; the Sina Weibo engine (weibo.SinaWeiboDispatcher) implements it.
 */
public interface SinaWeiboEngineInterface extends SocialNetworkOperation {
    boolean reply(CommentParameters param) throws SNSException;
}
