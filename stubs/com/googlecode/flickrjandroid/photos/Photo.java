// Stand-in for flickrj-android's com.googlecode.flickrjandroid.photos.Photo: a photo or video as the
// API's lists (with extras) and flickr.photos.getInfo give it; URLs are built on the static photo host.
package com.googlecode.flickrjandroid.photos;

import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.JSONUtils;
import com.googlecode.flickrjandroid.people.User;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Date;

public class Photo {
    private String id;
    private String secret;
    private String server;
    private int farm;
    private String title;
    private String media;
    private String originalFormat;
    private String originalSecret;
    private int originalWidth;
    private int originalHeight;
    private String urlMedium;
    private String urlOriginal;
    private User owner;
    private int comments;
    private Date datePosted;
    private Date lastUpdate;
    private Collection<Size> sizes;
    private String videoURL;

    /** The stand-in's reader of a "photo" object (list entry or getInfo answer). */
    public static Photo fromJson(JSONObject o) {
        Photo p = new Photo();
        p.id = o.optString("id", null);
        p.secret = o.optString("secret", null);
        p.server = o.optString("server", null);
        p.farm = JSONUtils.number(o, "farm");
        p.title = JSONUtils.content(o, "title");
        p.media = o.optString("media", "photo");
        p.originalFormat = o.optString("originalformat", null);
        p.originalSecret = o.optString("originalsecret", null);
        p.originalWidth = JSONUtils.number(o, "o_width");
        p.originalHeight = JSONUtils.number(o, "o_height");
        p.urlMedium = o.optString("url_m", null);
        p.urlOriginal = o.optString("url_o", null);
        JSONObject owner = o.optJSONObject("owner");
        if (owner != null) {
            p.owner = User.fromJson(owner);
        } else if (o.has("owner")) {
            p.owner = new User();
            p.owner.setId(o.optString("owner"));
            p.owner.setUsername(o.optString("ownername", null));
        }
        p.comments = o.has("comments") ? JSONUtils.number(o, "comments") : JSONUtils.number(o, "count_comments");
        JSONObject dates = o.optJSONObject("dates");
        p.datePosted = dates != null ? JSONUtils.date(dates, "posted") : JSONUtils.date(o, "dateupload");
        p.lastUpdate = dates != null ? JSONUtils.date(dates, "lastupdate") : JSONUtils.date(o, "lastupdate");
        return p;
    }

    private String base() {
        return JSONUtils.staticBase(farm) + "/" + server + "/" + id + "_";
    }

    public String getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }

    public String getTitle() {
        return title;
    }

    public String getMedia() {
        return media;
    }

    public String getOriginalFormat() {
        return originalFormat;
    }

    public void setOriginalFormat(String originalFormat) {
        this.originalFormat = originalFormat;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public String getMediumUrl() {
        return urlMedium != null ? urlMedium : base() + secret + ".jpg";
    }

    public String getOriginalUrl() throws FlickrException {
        if (urlOriginal != null) return urlOriginal;
        if (originalSecret == null || originalFormat == null) {
            throw new FlickrException("0", "photo " + id + " has no original secret or format");
        }
        return base() + originalSecret + "_o." + originalFormat;
    }

    /** The "Original" entry of the sizes set by setSizes, or null. */
    public Size getOriginalSize() {
        if (sizes == null) return null;
        for (Size s : sizes) {
            if ("Original".equals(s.getLabel())) return s;
        }
        return null;
    }

    public void setSizes(Collection<Size> sizes) {
        this.sizes = sizes;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public int getComments() {
        return comments;
    }

    public Date getDatePosted() {
        return datePosted;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }
}
