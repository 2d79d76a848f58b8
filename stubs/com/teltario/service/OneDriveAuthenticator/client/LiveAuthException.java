/*
 * Sign-in stand-in for the Live SDK copy: no Microsoft account service is reached; a sign-in
 * grants a token for the account given (system property "live.user").
 */
package com.teltario.service.OneDriveAuthenticator.client;

public class LiveAuthException extends RuntimeException {
    private final String mErrorUri;

    LiveAuthException(String message, String errorUri) {
        super(message);
        mErrorUri = errorUri;
    }

    public String getErrorUri() {
        return mErrorUri;
    }
}
