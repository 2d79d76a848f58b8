/*
 * Runs the OAuth 1.0a three-legged flow for Plurk and then signs API requests. Call
 * getAuthorizationUrl, let the user approve, then call getAccessToken with the verifier; or
 * restore a saved token with setAccessToken. Modules made by using all share this object, so they
 * sign with whichever access token it holds when each request is sent.
 */
package com.teltario.socialnetwork.plurk.sdk.skeleton;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * The app's OAuth 1.0a service for Plurk (scribe) and the signed-in user's access token. The
 * modules it hands out sign every request with that token.
 */
public class PlurkOAuth {
    private final OAuthService service;
    /**
     * Set only by getAuthorizationUrl; getAccessToken trades the latest one.
     */
    private Token requestToken;
    private Token accessToken;

    public PlurkOAuth(String appKey, String appSecret, String callback) {
        service = new ServiceBuilder().provider(PlurkOAuthConfig.class).apiKey(appKey)
                .apiSecret(appSecret).callback(callback).build();
    }

    /** Asks for a new request token and gives the page where the user grants it. */
    public String getAuthorizationUrl() {
        requestToken = service.getRequestToken();
        return service.getAuthorizationUrl(requestToken);
    }

    /** Trades the request token of getAuthorizationUrl and the verifier for an access token. */
    public Token getAccessToken(String verifier) {
        accessToken = service.getAccessToken(requestToken, new Verifier(verifier));
        return accessToken;
    }

    public void setAccessToken(String token, String secret) {
        accessToken = new Token(token, secret);
    }

    public void signRequest(OAuthRequest request) {
        // The access token is read at send time, so a later setAccessToken also applies to modules
        // handed out earlier.
        service.signRequest(accessToken, request);
    }

    /** A module whose requests this service signs. */
    public <T extends AbstractModule> T using(Class<T> module) {
        try {
            // The module class needs an accessible no-argument constructor; any reflection failure
            // comes out as IllegalArgumentException.
            T m = module.newInstance();
            m.setPlurkOAuth(this);
            return m;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
