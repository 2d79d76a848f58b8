// Stand-in for flickrj-android's com.googlecode.flickrjandroid.people.PeopleInterface:
// flickr.people.getInfo and flickr.people.getPhotos.
package com.googlecode.flickrjandroid.people;

import android.text.TextUtils;

import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.Transport;
import com.googlecode.flickrjandroid.photos.PhotoList;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PeopleInterface {
    private final String apiKey;
    private final String sharedSecret;
    private final Transport transport;

    public PeopleInterface(String apiKey, String sharedSecret, Transport transport) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        this.transport = transport;
    }

    public User getInfo(String userId) throws IOException, FlickrException, JSONException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("user_id", userId);
        JSONObject r = transport.call(apiKey, sharedSecret, "flickr.people.getInfo", p, false);
        return User.fromJson(r.getJSONObject("person"));
    }

    public PhotoList getPhotos(String userId, Set<String> extras, int perPage, int page)
            throws IOException, FlickrException, JSONException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("user_id", userId);
        if (extras != null && !extras.isEmpty()) p.put("extras", TextUtils.join(",", extras));
        if (perPage > 0) p.put("per_page", String.valueOf(perPage));
        if (page > 0) p.put("page", String.valueOf(page));
        JSONObject r = transport.call(apiKey, sharedSecret, "flickr.people.getPhotos", p, false);
        return PhotoList.fromJson(r.getJSONObject("photos"), null);
    }
}
