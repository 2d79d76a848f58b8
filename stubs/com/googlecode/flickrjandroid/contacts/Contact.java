// Stand-in for flickrj-android's com.googlecode.flickrjandroid.contacts.Contact: one entry of the
// signed-in member's contact list.
package com.googlecode.flickrjandroid.contacts;

import com.googlecode.flickrjandroid.JSONUtils;

import org.json.JSONObject;

/**
 * Unlike flickrj-android's Contact, which has a public setter for each field, this stub has none
 * and is filled only by fromJson from one contact's JSON.
 */
public class Contact {
    private String id;
    private String username;
    private String location;
    private boolean friend;
    private boolean family;
    private int iconFarm;
    private int iconServer;

    static Contact fromJson(JSONObject o) {
        Contact c = new Contact();
        c.id = o.optString("nsid", null);
        c.username = JSONUtils.content(o, "username");
        c.location = JSONUtils.content(o, "location");
        c.friend = JSONUtils.number(o, "friend") == 1;
        c.family = JSONUtils.number(o, "family") == 1;
        c.iconFarm = JSONUtils.number(o, "iconfarm");
        c.iconServer = JSONUtils.number(o, "iconserver");
        return c;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getLocation() {
        return location;
    }

    public boolean isFriend() {
        return friend;
    }

    public boolean isFamily() {
        return family;
    }

    public String getBuddyIconUrl() {
        return JSONUtils.buddyIconUrl(iconFarm, iconServer, id);
    }
}
