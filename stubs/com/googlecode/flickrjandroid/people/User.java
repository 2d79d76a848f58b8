// Stand-in for flickrj-android's com.googlecode.flickrjandroid.people.User: a Flickr member, read
// from the API's "person"/"owner" JSON.
package com.googlecode.flickrjandroid.people;

import com.googlecode.flickrjandroid.JSONUtils;

import org.json.JSONObject;

public class User {
    private String id;
    private String username;
    private String realName;
    private String location;
    private int iconFarm;
    private int iconServer;
    private boolean revFamily;
    private boolean revFriend;
    private boolean revContact;
    private int photosCount;

    /** The stand-in's reader of a "person" or "owner" object. */
    public static User fromJson(JSONObject o) {
        User u = new User();
        u.id = o.has("nsid") ? o.optString("nsid") : o.optString("id", null);
        u.username = JSONUtils.content(o, "username");
        u.realName = JSONUtils.content(o, "realname");
        u.location = JSONUtils.content(o, "location");
        u.iconFarm = JSONUtils.number(o, "iconfarm");
        u.iconServer = JSONUtils.number(o, "iconserver");
        u.revFamily = JSONUtils.number(o, "revfamily") == 1;
        u.revFriend = JSONUtils.number(o, "revfriend") == 1;
        u.revContact = JSONUtils.number(o, "revcontact") == 1;
        JSONObject photos = o.optJSONObject("photos");
        u.photosCount = photos == null ? 0 : JSONUtils.number(photos, "count");
        return u;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getLocation() {
        return location;
    }

    public String getBuddyIconUrl() {
        return JSONUtils.buddyIconUrl(iconFarm, iconServer, id);
    }

    public boolean isRevFamily() {
        return revFamily;
    }

    public boolean isRevFriend() {
        return revFriend;
    }

    public boolean isRevContact() {
        return revContact;
    }

    public int getPhotosCount() {
        return photosCount;
    }
}
