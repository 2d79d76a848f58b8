/*
 * Adds one Google-only lookup of an account id to the shared operations.
 */
package com.teltario.socialnetwork;

/**
 * The Google operations the service calls beyond SocialNetworkOperation.
 */
public interface GooglePlusEngineInterface extends SocialNetworkOperation {
    String getAccountIDByUnknowID(String unknowID);
}
