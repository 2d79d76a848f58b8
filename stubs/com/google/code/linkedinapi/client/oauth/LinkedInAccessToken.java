// Stand-in for linkedin-j's com.google.code.linkedinapi.client.oauth.LinkedInAccessToken: an OAuth 1.0a
// access token and its secret.
package com.google.code.linkedinapi.client.oauth;

public class LinkedInAccessToken {
    private final String token;
    private final String tokenSecret;

    public LinkedInAccessToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }
}
