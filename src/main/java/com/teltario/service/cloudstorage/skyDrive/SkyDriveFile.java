/*
 * Read-only view of one JSON object from the Live API. Each getter looks up its key on demand, so
 * nothing is parsed or checked at creation. String getters give null for a missing or JSON-null
 * key, and numeric getters give 0. The nested photo sizes and location are wrapped the same way.
 */
package com.teltario.service.cloudstorage.skyDrive;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One SkyDrive item as the Live API returns it (file, folder, album, photo, audio, video), or the
 * quota answer of me/skydrive/quota. Times are the API's strings (yyyy-MM-dd'T'HH:mm:ssZ).
 */
public class SkyDriveFile {
    private final JSONObject mObject;

    private SkyDriveFile(JSONObject object) {
        mObject = object;
    }

    /**
     * The object is wrapped, not copied, so later changes to it show through the getters.
     */
    public static SkyDriveFile create(JSONObject object) {
        return new SkyDriveFile(object);
    }

    public String getId() {
        return optString(mObject, "id");
    }

    public String getName() {
        return optString(mObject, "name");
    }

    public String getType() {
        // Unlike the other string getters, this reads optString directly, so a missing type gives
        // an empty string rather than null.
        return mObject.optString("type");
    }

    public String getParentId() {
        return optString(mObject, "parent_id");
    }

    public String getSource() {
        return optString(mObject, "source");
    }

    public String getThumbnailUrl() {
        return optString(mObject, "picture");
    }

    public String getCreatedTime() {
        return optString(mObject, "created_time");
    }

    public String getUpdatedTime() {
        return optString(mObject, "updated_time");
    }

    public long getSize() {
        // Gives 0 when the key is missing or not a number, so an absent size cannot be told apart
        // from an empty file.
        return mObject.optLong("size");
    }

    public int getWidth() {
        return mObject.optInt("width");
    }

    public int getHeight() {
        return mObject.optInt("height");
    }

    public String getCameraMake() {
        return optString(mObject, "camera_make");
    }

    public String getCameraModel() {
        return optString(mObject, "camera_model");
    }

    /** The place a photo was taken; null when the item has none. */
    public Location getLocation() {
        JSONObject location = mObject.optJSONObject("location");
        return location == null ? null : new Location(location);
    }

    public String getTitle() {
        return optString(mObject, "title");
    }

    public String getAlbum() {
        return optString(mObject, "album");
    }

    public String getArtist() {
        return optString(mObject, "artist");
    }

    public long getDuration() {
        return mObject.optLong("duration");
    }

    /** The sizes of a photo; null when the item has none. */
    public Image[] getImages() {
        JSONArray array = mObject.optJSONArray("images");
        if (array == null) {
            return null;
        }
        // One Image for each array slot, in the API's order; an empty array gives an empty array,
        // not null.
        Image[] images = new Image[array.length()];
        for (int i = 0; i < images.length; i++) {
            images[i] = new Image(array.optJSONObject(i));
        }
        return images;
    }

    public long getQuota() {
        // Like every numeric getter here, quota and available give 0 when the key is absent.
        return mObject.optLong("quota");
    }

    public long getAvailable() {
        return mObject.optLong("available");
    }

    /** The value of a key, null when it is missing or JSON null. */
    private static String optString(JSONObject object, String key) {
        // isNull is true for both a missing key and JSON null, so neither reaches optString, which
        // would give "" or the text "null".
        return object.isNull(key) ? null : object.optString(key);
    }

    /**
     * One size of a photo, read from an element of the images array.
     */
    public static class Image {
        private final JSONObject mObject;

        Image(JSONObject object) {
            mObject = object;
        }

        /** thumbnail, small, album, normal or full. */
        public String getType() {
            return mObject.optString("type");
        }

        public String getSource() {
            return optString(mObject, "source");
        }
    }

    /**
     * Coordinates read from an item's location object.
     */
    public static class Location {
        private final JSONObject mObject;

        Location(JSONObject object) {
            mObject = object;
        }

        public double getLatitude() {
            // Each coordinate falls back to 0 when it is absent or not a number, so a missing
            // value reads as 0 degrees or 0 altitude.
            return mObject.optDouble("latitude", 0);
        }

        public double getLongitude() {
            return mObject.optDouble("longitude", 0);
        }

        public double getAltitude() {
            return mObject.optDouble("altitude", 0);
        }
    }
}
