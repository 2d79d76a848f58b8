// Stand-in for linkedin-j's com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory.
package com.google.code.linkedinapi.client.oauth;

public class LinkedInOAuthServiceFactory {
    private static final LinkedInOAuthServiceFactory INSTANCE = new LinkedInOAuthServiceFactory();

    public static LinkedInOAuthServiceFactory getInstance() {
        return INSTANCE;
    }

    public LinkedInOAuthService createLinkedInOAuthService(String consumerKey, String consumerSecret) {
        return new LinkedInOAuthService(consumerKey, consumerSecret);
    }
}
