// Stand-in for flickrj-android's com.googlecode.flickrjandroid.Transport: how API calls reach Flickr.
package com.googlecode.flickrjandroid;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public abstract class Transport {
    /** Calls one API method; answers the JSON body when "stat" is "ok". */
    public abstract JSONObject call(String apiKey, String sharedSecret, String method, Map<String, String> params,
            boolean post) throws IOException, FlickrException, JSONException;

    /** The base URL ("scheme://host[:port]") calls go to. */
    public abstract String getBaseUrl();
}
