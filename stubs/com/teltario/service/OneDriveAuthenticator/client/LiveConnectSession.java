/*
 * Sign-in stand-in for the Live SDK copy: no Microsoft account service is reached; a sign-in
 * grants a token for the account given (system property "live.user").
 */
package com.teltario.service.OneDriveAuthenticator.client;

import java.util.Date;

public class LiveConnectSession {
    final String mUser;
    private final String mAccessToken;
    private final String mRefreshToken;
    private final Date mExpiresIn;

    LiveConnectSession(String user, String accessToken, String refreshToken, Date expiresIn) {
        mUser = user;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mExpiresIn = expiresIn;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public Date getExpiresIn() {
        return mExpiresIn;
    }
}
