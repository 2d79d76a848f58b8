// Stand-in for flickrj-android's com.googlecode.flickrjandroid.photosets.Photoset: an album
// (flickr.photosets.getList entry, getInfo, or getPhotos with its photo list). Dates are unix seconds.
package com.googlecode.flickrjandroid.photosets;

import com.googlecode.flickrjandroid.JSONUtils;
import com.googlecode.flickrjandroid.people.User;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.PhotoList;

import org.json.JSONException;
import org.json.JSONObject;

public class Photoset {
    private String id;
    private String title;
    private String description;
    private int photoCount;
    private Photo primaryPhoto;
    private User owner;
    private long dateCreate;
    private long dateUpdate;
    private PhotoList photoList;

    static Photoset fromJson(JSONObject o, String ownerId) throws JSONException {
        Photoset s = new Photoset();
        s.id = o.optString("id", null);
        s.title = JSONUtils.content(o, "title");
        s.description = JSONUtils.content(o, "description");
        s.photoCount = o.has("count_photos") ? JSONUtils.number(o, "count_photos") : JSONUtils.number(o, "photos");
        String owner = o.optString("owner", ownerId);
        if (owner != null) {
            s.owner = new User();
            s.owner.setId(owner);
            s.owner.setUsername(o.optString("ownername", null));
        }
        if (o.has("primary")) {
            JSONObject primary = new JSONObject().put("id", o.getString("primary"))
                    .put("secret", o.optString("secret")).put("server", o.optString("server"))
                    .put("farm", o.optString("farm"));
            s.primaryPhoto = Photo.fromJson(primary);
            s.primaryPhoto.setOwner(s.owner);
        }
        s.dateCreate = o.optLong("date_create");
        s.dateUpdate = o.optLong("date_update");
        if (o.has("photo")) {
            s.photoList = PhotoList.fromJson(o, s.owner);
            if (s.photoCount == 0) s.photoCount = s.photoList.getTotal();
        }
        return s;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public Photo getPrimaryPhoto() {
        return primaryPhoto;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public String getUrl() {
        return "https://www.flickr.com/photos/" + (owner == null ? "" : owner.getId()) + "/sets/" + id + "/";
    }

    public long getDateCreate() {
        return dateCreate;
    }

    public long getDateUpdate() {
        return dateUpdate;
    }

    public PhotoList getPhotoList() {
        return photoList;
    }
}
