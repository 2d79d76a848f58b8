/*
 * Supplies the three OAuth 1.0a endpoint URLs to the scribe library, all built on the same
 * overridable host that AbstractModule uses, so login and API calls go to one server.
 */
package com.teltario.socialnetwork.plurk.sdk.skeleton;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

public class PlurkOAuthConfig extends DefaultApi10a{
    /** The Plurk host; the setting host.www.plurk.com points it elsewhere. */
    static String base() {
        return System.getProperty("host.www.plurk.com", "http://www.plurk.com");
    }

    @Override
    public String getRequestTokenEndpoint() {
        return base() + "/OAuth/request_token";
    }

    @Override
    public String getAccessTokenEndpoint() {
        return base() + "/OAuth/access_token";
    }

    @Override
    public String getAuthorizationUrl(Token requestToken) {
        // The request token is appended as is, without URL encoding, so token abc gives
        // .../OAuth/authorize?oauth_token=abc.
        return base() + "/OAuth/authorize?oauth_token=" + requestToken.getToken();
    }
}
