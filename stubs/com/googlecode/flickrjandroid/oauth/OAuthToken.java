// Stand-in for flickrj-android's com.googlecode.flickrjandroid.oauth.OAuthToken: an OAuth 1.0a token and secret.
package com.googlecode.flickrjandroid.oauth;

public class OAuthToken {
    private final String oauthToken;
    private final String oauthTokenSecret;

    public OAuthToken(String oauthToken, String oauthTokenSecret) {
        this.oauthToken = oauthToken;
        this.oauthTokenSecret = oauthTokenSecret;
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public String getOauthTokenSecret() {
        return oauthTokenSecret;
    }
}
