// Stand-in for linkedin-j's com.google.code.linkedinapi.client.LinkedInApiClientFactory.
package com.google.code.linkedinapi.client;

import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;

public class LinkedInApiClientFactory {
    private final String consumerKey;
    private final String consumerSecret;

    private LinkedInApiClientFactory(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public static LinkedInApiClientFactory newInstance(String consumerKey, String consumerSecret) {
        return new LinkedInApiClientFactory(consumerKey, consumerSecret);
    }

    public LinkedInApiClient createLinkedInApiClient(LinkedInAccessToken accessToken) {
        return new LinkedInApiClient(consumerKey, consumerSecret, accessToken);
    }
}
