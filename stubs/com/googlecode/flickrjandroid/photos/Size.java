// Stand-in for flickrj-android's com.googlecode.flickrjandroid.photos.Size: one size of a photo or
// video (flickr.photos.getSizes).
package com.googlecode.flickrjandroid.photos;

import com.googlecode.flickrjandroid.JSONUtils;

import org.json.JSONObject;

public class Size {
    private String label;
    private int width;
    private int height;
    private String source;

    static Size fromJson(JSONObject o) {
        Size s = new Size();
        s.label = o.optString("label", null);
        s.width = JSONUtils.number(o, "width");
        s.height = JSONUtils.number(o, "height");
        s.source = o.optString("source", null);
        return s;
    }

    public String getLabel() {
        return label;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getSource() {
        return source;
    }
}
