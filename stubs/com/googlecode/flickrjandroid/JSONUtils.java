// Stand-in for flickrj-android's com.googlecode.flickrjandroid.util.JSONUtils: reads the Flickr API's
// JSON, where text values may come wrapped as {"_content": ...}, and builds the static photo host.
package com.googlecode.flickrjandroid;

import org.json.JSONObject;

import java.util.Date;

public final class JSONUtils {
    private JSONUtils() {}

    /** A value given as plain text or as {"_content": text}; null when absent. */
    public static String content(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        JSONObject wrapped = o.optJSONObject(key);
        return wrapped != null ? wrapped.optString("_content", null) : o.optString(key);
    }

    public static int number(JSONObject o, String key) {
        String s = content(o, key);
        try {
            return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A unix time in seconds as a Date; null when absent. */
    public static Date date(JSONObject o, String key) {
        String s = content(o, key);
        return s == null || s.isEmpty() ? null : new Date(Long.parseLong(s) * 1000L);
    }

    /** The host of photos and icons (farm N); the system property "host.staticflickr.com" replaces it. */
    public static String staticBase(int farm) {
        return System.getProperty("host.staticflickr.com", "https://farm" + farm + ".staticflickr.com");
    }

    public static String buddyIconUrl(int iconFarm, int iconServer, String nsid) {
        return iconServer > 0 ? staticBase(iconFarm) + "/" + iconServer + "/buddyicons/" + nsid + ".jpg"
                : "https://www.flickr.com/images/buddyicon.gif";
    }
}
