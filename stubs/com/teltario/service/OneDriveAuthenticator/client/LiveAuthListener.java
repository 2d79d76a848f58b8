/*
 * Sign-in stand-in for the Live SDK copy: no Microsoft account service is reached; a sign-in
 * grants a token for the account given (system property "live.user").
 */
package com.teltario.service.OneDriveAuthenticator.client;

public interface LiveAuthListener {
    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
