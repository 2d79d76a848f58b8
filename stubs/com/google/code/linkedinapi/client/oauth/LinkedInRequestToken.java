// Stand-in for linkedin-j's com.google.code.linkedinapi.client.oauth.LinkedInRequestToken: an OAuth 1.0a
// request token with the page where the member authorizes it.
package com.google.code.linkedinapi.client.oauth;

public class LinkedInRequestToken {
    private final String token;
    private final String tokenSecret;
    private final String authorizationUrl;

    LinkedInRequestToken(String token, String tokenSecret, String authorizationUrl) {
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.authorizationUrl = authorizationUrl;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }
}
