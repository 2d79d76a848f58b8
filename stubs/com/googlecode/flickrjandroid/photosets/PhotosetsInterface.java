// Stand-in for flickrj-android's com.googlecode.flickrjandroid.photosets.PhotosetsInterface:
// flickr.photosets.getList, getInfo and getPhotos.
package com.googlecode.flickrjandroid.photosets;

import android.text.TextUtils;

import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.Transport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PhotosetsInterface {
    private final String apiKey;
    private final String sharedSecret;
    private final Transport transport;

    public PhotosetsInterface(String apiKey, String sharedSecret, Transport transport) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        this.transport = transport;
    }

    public Photosets getList(String userId) throws IOException, FlickrException, JSONException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("user_id", userId);
        JSONObject r = transport.call(apiKey, sharedSecret, "flickr.photosets.getList", p, false);
        Photosets sets = new Photosets();
        JSONArray a = r.getJSONObject("photosets").optJSONArray("photoset");
        for (int i = 0; a != null && i < a.length(); i++) sets.photosets.add(Photoset.fromJson(a.getJSONObject(i), userId));
        return sets;
    }

    public Photoset getInfo(String photosetId) throws IOException, FlickrException, JSONException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("photoset_id", photosetId);
        JSONObject r = transport.call(apiKey, sharedSecret, "flickr.photosets.getInfo", p, false);
        return Photoset.fromJson(r.getJSONObject("photoset"), null);
    }

    public Photoset getPhotos(String photosetId, Set<String> extras, int privacyFilter, int perPage, int page)
            throws IOException, FlickrException, JSONException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("photoset_id", photosetId);
        if (extras != null && !extras.isEmpty()) p.put("extras", TextUtils.join(",", extras));
        if (privacyFilter > 0) p.put("privacy_filter", String.valueOf(privacyFilter));
        if (perPage > 0) p.put("per_page", String.valueOf(perPage));
        if (page > 0) p.put("page", String.valueOf(page));
        JSONObject r = transport.call(apiKey, sharedSecret, "flickr.photosets.getPhotos", p, false);
        return Photoset.fromJson(r.getJSONObject("photoset"), null);
    }
}
