// Stand-in for flickrj-android's com.googlecode.flickrjandroid.photos.PhotoList: one page of photos
// with the paging the API reports.
package com.googlecode.flickrjandroid.photos;

import com.googlecode.flickrjandroid.JSONUtils;
import com.googlecode.flickrjandroid.people.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PhotoList extends ArrayList<Photo> {
    private int page;
    private int pages;
    private int perPage;
    private int total;

    /** The stand-in's reader of a "photos"/"photoset" page; owner fills in photos that name none. */
    public static PhotoList fromJson(JSONObject o, User owner) throws JSONException {
        PhotoList list = new PhotoList();
        list.page = JSONUtils.number(o, "page");
        list.pages = JSONUtils.number(o, "pages");
        list.perPage = o.has("perpage") ? JSONUtils.number(o, "perpage") : JSONUtils.number(o, "per_page");
        list.total = JSONUtils.number(o, "total");
        JSONArray a = o.optJSONArray("photo");
        for (int i = 0; a != null && i < a.length(); i++) {
            Photo p = Photo.fromJson(a.getJSONObject(i));
            if (p.getOwner() == null) p.setOwner(owner);
            list.add(p);
        }
        return list;
    }

    public int getPage() {
        return page;
    }

    public int getPages() {
        return pages;
    }

    public int getPerPage() {
        return perPage;
    }

    public int getTotal() {
        return total;
    }
}
