// Stand-in for flickrj-android's com.googlecode.flickrjandroid.REST: the REST transport. Calls go to
// /services/rest on the given host (default api.flickr.com, https) as JSON (format=json), signed with
// OAuth 1.0a by scribe when the thread's RequestContext holds a token. The system property
// "host." + host (e.g. host.api.flickr.com = http://127.0.0.1:PORT) points it at another base.
package com.googlecode.flickrjandroid;

import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;

import java.io.IOException;
import java.util.Map;

public class REST extends Transport {
    private final String host;
    private final int port;

    public REST() {
        this("api.flickr.com");
    }

    public REST(String host) {
        this(host, 443);
    }

    public REST(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public String getBaseUrl() {
        String given = (port == 443 ? "https://" + host : port == 80 ? "http://" + host : "http://" + host + ":" + port);
        // The system property "host." + host can replace the base URL here, which
        // flickrj-android's REST does not do: there, calls always go to the host given to the
        // constructor.
        return System.getProperty("host." + host, given);
    }

    @Override
    public JSONObject call(String apiKey, String sharedSecret, String method, Map<String, String> params, boolean post)
            throws IOException, FlickrException, JSONException {
        OAuthRequest request = new OAuthRequest(post ? Verb.POST : Verb.GET, getBaseUrl() + "/services/rest");
        params.put("method", method);
        params.put("api_key", apiKey);
        params.put("format", "json");
        params.put("nojsoncallback", "1");
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (p.getValue() == null) continue;
            if (post) request.addBodyParameter(p.getKey(), p.getValue());
            else request.addQuerystringParameter(p.getKey(), p.getValue());
        }
        OAuth oauth = RequestContext.getRequestContext().getOAuth();
        if (oauth != null && oauth.getToken() != null) {
            OAuthInterface.service(apiKey, sharedSecret, null).signRequest(
                    new Token(oauth.getToken().getOauthToken(), oauth.getToken().getOauthTokenSecret()), request);
        }
        String body = send(request).getBody();
        JSONObject json = new JSONObject(body);
        if (!"ok".equals(json.optString("stat"))) {
            throw new FlickrException(json.optString("code"), json.optString("message"));
        }
        return json;
    }

    /** Sends a scribe request, turning its wrapped transport failure back into an IOException. */
    public static Response send(OAuthRequest request) throws IOException {
        try {
            return request.send();
        } catch (RuntimeException e) {
            if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            throw new IOException(String.valueOf(e.getMessage()), e);
        }
    }
}
