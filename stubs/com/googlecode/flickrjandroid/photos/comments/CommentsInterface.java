// Stand-in for flickrj-android's com.googlecode.flickrjandroid.photos.comments.CommentsInterface:
// flickr.photos.comments.getList and addComment.
package com.googlecode.flickrjandroid.photos.comments;

import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.Transport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommentsInterface {
    private final String apiKey;
    private final String sharedSecret;
    private final Transport transport;

    public CommentsInterface(String apiKey, String sharedSecret, Transport transport) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        this.transport = transport;
    }

    public List<Comment> getList(String photoId, Date minCommentDate, Date maxCommentDate)
            throws IOException, FlickrException, JSONException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("photo_id", photoId);
        if (minCommentDate != null) p.put("min_comment_date", String.valueOf(minCommentDate.getTime() / 1000L));
        if (maxCommentDate != null) p.put("max_comment_date", String.valueOf(maxCommentDate.getTime() / 1000L));
        JSONObject r = transport.call(apiKey, sharedSecret, "flickr.photos.comments.getList", p, false);
        return list(r, photoId);
    }

    public String addComment(String photoId, String commentText) throws IOException, FlickrException, JSONException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("photo_id", photoId);
        p.put("comment_text", commentText);
        JSONObject r = transport.call(apiKey, sharedSecret, "flickr.photos.comments.addComment", p, true);
        return r.getJSONObject("comment").optString("id", null);
    }

    /** The stand-in's reader of a "comments" answer. */
    public static List<Comment> list(JSONObject answer, String sourceId) throws JSONException {
        List<Comment> comments = new ArrayList<Comment>();
        JSONArray a = answer.getJSONObject("comments").optJSONArray("comment");
        for (int i = 0; a != null && i < a.length(); i++) comments.add(Comment.fromJson(a.getJSONObject(i), sourceId));
        return comments;
    }
}
