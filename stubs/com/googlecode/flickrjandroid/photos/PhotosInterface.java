// Stand-in for flickrj-android's com.googlecode.flickrjandroid.photos.PhotosInterface:
// flickr.photos.getInfo and flickr.photos.getSizes.
package com.googlecode.flickrjandroid.photos;

import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.Transport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhotosInterface {
    private final String apiKey;
    private final String sharedSecret;
    private final Transport transport;

    public PhotosInterface(String apiKey, String sharedSecret, Transport transport) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        this.transport = transport;
    }

    public Photo getInfo(String photoId, String secret) throws IOException, FlickrException, JSONException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("photo_id", photoId);
        p.put("secret", secret);
        JSONObject r = transport.call(apiKey, sharedSecret, "flickr.photos.getInfo", p, false);
        return Photo.fromJson(r.getJSONObject("photo"));
    }

    public Collection<Size> getSizes(String photoId) throws IOException, FlickrException, JSONException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("photo_id", photoId);
        JSONObject r = transport.call(apiKey, sharedSecret, "flickr.photos.getSizes", p, false);
        List<Size> sizes = new ArrayList<Size>();
        JSONArray a = r.getJSONObject("sizes").optJSONArray("size");
        for (int i = 0; a != null && i < a.length(); i++) sizes.add(Size.fromJson(a.getJSONObject(i)));
        return sizes;
    }
}
