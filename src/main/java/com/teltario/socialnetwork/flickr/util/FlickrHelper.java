/*
 * Single shared instance that builds a new Flickr client on every call. The authed variant puts
 * the OAuth credentials on the request context, not on the client it returns.
 */
package com.teltario.socialnetwork.flickr.util;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;

/**
 * Holds the app's Flickr API key and secret and hands out Flickr clients; an authed client signs
 * the calls made on the calling thread with the given access token.
 */
public class FlickrHelper {
    private static final String API_KEY = "YOUR_FLICKR_API_KEY";
    private static final String API_SEC = "YOUR_FLICKR_API_SECRET";

    private static final FlickrHelper instance = new FlickrHelper();

    public static FlickrHelper getInstance() {
        return instance;
    }

    public Flickr getFlickr() {
        return new Flickr(API_KEY, API_SEC);
    }

    /**
     * The returned client holds no token itself, and a later call here on the same thread replaces
     * the OAuth in that context.
     */
    public Flickr getFlickrAuthed(String token, String secret) {
        Flickr f = getFlickr();
        OAuth auth = new OAuth();
        auth.setToken(new OAuthToken(token, secret));
        RequestContext.getRequestContext().setOAuth(auth);
        return f;
    }
}
