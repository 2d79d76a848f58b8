package com.teltario.socialnetwork;

/**
 * Declares nothing beyond SocialNetworkOperation, so implementers expose exactly those operations.
 */
public interface PlurkEngineInterface extends SocialNetworkOperation {
}
