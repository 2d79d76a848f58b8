// Stand-in for linkedin-j's com.google.code.linkedinapi.client.oauth.LinkedInOAuthService: the OAuth 1.0a
// token exchange (/uas/oauth/requestToken, /uas/oauth/accessToken, the /uas/oauth/authorize page),
// signed and sent by scribe.
package com.google.code.linkedinapi.client.oauth;

import com.google.code.linkedinapi.client.impl.LinkedInApiUrls;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * A class here, made by LinkedInOAuthServiceFactory through a package-private constructor; in
 * linkedin-j, LinkedInOAuthService is an interface.
 */
public class LinkedInOAuthService {
    private final String consumerKey;
    private final String consumerSecret;

    LinkedInOAuthService(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public LinkedInRequestToken getOAuthRequestToken(String callbackUrl) {
        OAuthService service = service(callbackUrl);
        Token t = service.getRequestToken();
        return new LinkedInRequestToken(t.getToken(), t.getSecret(), service.getAuthorizationUrl(t));
    }

    public LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String oauthVerifier) {
        Token t = service(null).getAccessToken(
                new Token(requestToken.getToken(), requestToken.getTokenSecret()), new Verifier(oauthVerifier));
        return new LinkedInAccessToken(t.getToken(), t.getSecret());
    }

    /** Scribe service for these consumer credentials; also signs the REST client's requests. */
    public static OAuthService service(String key, String secret, String callbackUrl) {
        ServiceBuilder b = new ServiceBuilder().provider(new Api()).apiKey(key).apiSecret(secret);
        return (callbackUrl == null ? b : b.callback(callbackUrl)).build();
    }

    private OAuthService service(String callbackUrl) {
        return service(consumerKey, consumerSecret, callbackUrl);
    }

    static class Api extends DefaultApi10a {
        @Override
        public String getRequestTokenEndpoint() {
            return LinkedInApiUrls.api() + "/uas/oauth/requestToken";
        }

        @Override
        public String getAccessTokenEndpoint() {
            return LinkedInApiUrls.api() + "/uas/oauth/accessToken";
        }

        @Override
        public String getAuthorizationUrl(Token requestToken) {
            return LinkedInApiUrls.www() + "/uas/oauth/authorize?oauth_token=" + requestToken.getToken();
        }
    }
}
