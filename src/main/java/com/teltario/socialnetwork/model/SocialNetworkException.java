/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.teltario.socialnetwork.model;

/**
 * Failure of a social-network request made through the manager.
 */
public class SocialNetworkException extends Exception {

    public SocialNetworkException(String detailMessage) {
        super(detailMessage);
    }
}
