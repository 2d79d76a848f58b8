// Stand-in for flickrj-android's com.googlecode.flickrjandroid.photos.comments.Comment: a comment on a
// photo or photoset; getSourceId is the id of the photo or photoset it belongs to.
package com.googlecode.flickrjandroid.photos.comments;

import com.googlecode.flickrjandroid.JSONUtils;

import org.json.JSONObject;

import java.util.Date;

public class Comment {
    private String id;
    private String author;
    private String authorName;
    private Date dateCreate;
    private String text;
    private String sourceId;

    static Comment fromJson(JSONObject o, String sourceId) {
        Comment c = new Comment();
        c.id = o.optString("id", null);
        c.author = o.optString("author", null);
        c.authorName = o.optString("authorname", null);
        c.dateCreate = JSONUtils.date(o, "datecreate");
        c.text = o.optString("_content", null);
        c.sourceId = sourceId;
        return c;
    }

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthorName() {
        return authorName;
    }

    public Date getDateCreate() {
        return dateCreate;
    }

    public String getText() {
        return text;
    }

    public String getSourceId() {
        return sourceId;
    }
}
