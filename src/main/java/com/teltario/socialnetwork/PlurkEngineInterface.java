/*
 * Adds three Plurk-only calls to the shared dispatcher contract: a login variant that reports
 * through a listener, and two stream actions that return success as a boolean.
 */
package com.teltario.socialnetwork;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.parameters.StreamParameters;

/**
 * The Plurk operations the service calls beyond SocialNetworkOperation.
 */
public interface PlurkEngineInterface extends SocialNetworkOperation {
    void loginFollowOfficial(String nothing, LoginListener loginListener);

    boolean muteStream(StreamParameters params) throws SNSException;

    boolean replurk(StreamParameters params) throws SNSException;
}
