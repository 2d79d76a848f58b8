// Stand-in for flickrj-android's com.googlecode.flickrjandroid.oauth.OAuthInterface: the OAuth 1.0a
// sign-in (/services/oauth/request_token, /authorize, /access_token on www.flickr.com; the system
// property "host.www.flickr.com" points it elsewhere), signed and sent by scribe.
package com.googlecode.flickrjandroid.oauth;

import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.Transport;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.people.User;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the OAuth request-token, authorize and access-token steps. This stub ignores its transport
 * argument and has scribe sign and send each request, where flickrj-android's OAuthInterface signs
 * and sends them with its own code. A scribe RuntimeException becomes a FlickrException with code
 * "oauth", unless its cause is an IOException, which is rethrown as is.
 */
public class OAuthInterface {
    private final String apiKey;
    private final String sharedSecret;

    public OAuthInterface(String apiKey, String sharedSecret, Transport transport) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
    }

    public OAuthToken getRequestToken(String callbackUrl) throws IOException, FlickrException {
        try {
            Token t = service(apiKey, sharedSecret, callbackUrl).getRequestToken();
            return new OAuthToken(t.getToken(), t.getSecret());
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    public URL buildAuthenticationUrl(Permission permission, OAuthToken requestToken) throws IOException {
        return new URL(Api.base() + "/services/oauth/authorize?oauth_token=" + requestToken.getOauthToken()
                + "&perms=" + permission);
    }

    public OAuth getAccessToken(String token, String tokenSecret, String verifier) throws IOException, FlickrException {
        Token t;
        try {
            t = service(apiKey, sharedSecret, null).getAccessToken(new Token(token, tokenSecret), new Verifier(verifier));
        } catch (RuntimeException e) {
            throw failure(e);
        }
        Map<String, String> r = new HashMap<String, String>();
        for (String pair : t.getRawResponse().trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) r.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        OAuth oauth = new OAuth();
        oauth.setToken(new OAuthToken(t.getToken(), t.getSecret()));
        User user = new User();
        user.setId(r.get("user_nsid"));
        user.setUsername(r.get("username"));
        user.setRealName(r.get("fullname"));
        oauth.setUser(user);
        return oauth;
    }

    /** Scribe service for these consumer credentials; also signs the REST transport's calls. */
    public static OAuthService service(String key, String secret, String callbackUrl) {
        ServiceBuilder b = new ServiceBuilder().provider(new Api()).apiKey(key).apiSecret(secret);
        return (callbackUrl == null ? b : b.callback(callbackUrl)).build();
    }

    private static FlickrException failure(RuntimeException e) throws IOException {
        if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
        return new FlickrException("oauth", String.valueOf(e.getMessage()));
    }

    static class Api extends DefaultApi10a {
        static String base() {
            return System.getProperty("host.www.flickr.com", "https://www.flickr.com");
        }

        @Override
        public String getRequestTokenEndpoint() {
            return base() + "/services/oauth/request_token";
        }

        @Override
        public String getAccessTokenEndpoint() {
            return base() + "/services/oauth/access_token";
        }

        @Override
        public String getAuthorizationUrl(Token requestToken) {
            return base() + "/services/oauth/authorize?oauth_token=" + requestToken.getToken();
        }
    }
}
