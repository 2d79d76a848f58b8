// Stand-in for flickrj-android's com.googlecode.flickrjandroid.photosets.comments.PhotosetsCommentsInterface:
// flickr.photosets.comments.addComment and getList.
package com.googlecode.flickrjandroid.photosets.comments;

import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.Transport;
import com.googlecode.flickrjandroid.photos.comments.Comment;
import com.googlecode.flickrjandroid.photos.comments.CommentsInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PhotosetsCommentsInterface {
    private final String apiKey;
    private final String sharedSecret;
    private final Transport transport;

    public PhotosetsCommentsInterface(String apiKey, String sharedSecret, Transport transport) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        this.transport = transport;
    }

    public String addComment(String photosetId, String commentText) throws IOException, FlickrException, JSONException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("photoset_id", photosetId);
        p.put("comment_text", commentText);
        JSONObject r = transport.call(apiKey, sharedSecret, "flickr.photosets.comments.addComment", p, true);
        return r.getJSONObject("comment").optString("id", null);
    }

    public List<Comment> getList(String photosetId) throws IOException, FlickrException, JSONException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("photoset_id", photosetId);
        JSONObject r = transport.call(apiKey, sharedSecret, "flickr.photosets.comments.getList", p, false);
        return CommentsInterface.list(r, photosetId);
    }
}
