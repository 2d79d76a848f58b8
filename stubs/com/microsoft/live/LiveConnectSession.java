// Stand-in for the Live SDK's LiveConnectSession: the tokens and scopes of a signed-in user.
package com.microsoft.live;

import java.util.Date;

public class LiveConnectSession {
    private String accessToken;
    private String refreshToken;
    private Date expiresIn;
    private Iterable<String> scopes;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setExpiresIn(Date expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setScopes(Iterable<String> scopes) {
        this.scopes = scopes;
    }

    /**
     * Unlike the Live SDK's session, only the access token is readable.
     */
    public String getAccessToken() {
        return accessToken;
    }
}
