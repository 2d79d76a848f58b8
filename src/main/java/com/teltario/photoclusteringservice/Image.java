/*
 * Turns one MediaStore row into a point for clustering. createFromCursor reads the id, a
 * timestamp, the description and optional coordinates. checkRelatioWith then decides whether two
 * points belong to one event: the time gap alone can split them, and distance is only a second
 * test when both points carry coordinates. The public visited flag is state left for the caller's
 * clustering pass to set.
 */
package com.teltario.photoclusteringservice;

import android.database.Cursor;
import android.location.Location;
import android.provider.MediaStore;

/** One camera image or video row of MediaStore. */
public class Image {
    /** Media taken at most this far apart belong to the same event. */
    static final long SAME_EVENT_TIME_MS = 60 * 60 * 1000L;
    /** ... when both carry a location, also at most this far apart. */
    static final float SAME_EVENT_DISTANCE_M = 1000f;

    public enum IMAGE_RELATION { SAME_EVENT, DIFFERENT_EVENT }

    public boolean visited = false;
    /** ms; datetaken, or date_modified x 1000 when datetaken is missing. */
    public long createdWhen;

    private long id;
    private String description;
    private Double latitude;
    private Double longitude;

    public static Image createFromCursor(Cursor cur) {
        Image image = new Image();
        image.id = cur.getLong(cur.getColumnIndex(MediaStore.Files.FileColumns._ID));
        long taken = cur.getLong(cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
        // DATE_TAKEN is in ms and DATE_MODIFIED in seconds, hence the scaling. A row with
        // datetaken 0 and date_modified 1500000000 gets createdWhen 1500000000000.
        image.createdWhen = taken != 0 ? taken
                : cur.getLong(cur.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)) * 1000;
        image.description = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DESCRIPTION));
        image.latitude = getCoordinate(cur, MediaStore.Images.Media.LATITUDE);
        image.longitude = getCoordinate(cur, MediaStore.Images.Media.LONGITUDE);
        return image;
    }

    private static Double getCoordinate(Cursor cur, String column) {
        int index = cur.getColumnIndex(column);
        // A NULL column stays null instead of reading as 0.0, so an image with no location is told
        // apart from one taken at coordinate 0.
        return cur.isNull(index) ? null : cur.getDouble(index);
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public boolean hasLocation() {
        return latitude != null && longitude != null;
    }

    /**
     * Unboxes the Double: call this only when hasLocation() is true, or a NullPointerException is
     * thrown. The same holds for getLongitude.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public IMAGE_RELATION checkRelatioWith(Image other) {
        // Example: shots at 10:00 and 11:30 are 90 minutes apart, over the hour, so they differ
        // wherever they were taken. Shots at 10:00 and 10:45 go on to the distance test.
        if (Math.abs(createdWhen - other.createdWhen) > SAME_EVENT_TIME_MS) {
            return IMAGE_RELATION.DIFFERENT_EVENT;
        }
        // If either point lacks coordinates, time alone decides, so such a point joins any
        // neighbor within the hour.
        if (hasLocation() && other.hasLocation()
                && distance(latitude, longitude, other.latitude, other.longitude) > SAME_EVENT_DISTANCE_M) {
            return IMAGE_RELATION.DIFFERENT_EVENT;
        }
        return IMAGE_RELATION.SAME_EVENT;
    }

    /**
     * Location.distanceBetween writes the distance in metres to result[0]. One slot is enough
     * because the bearings are not asked for.
     */
    static float distance(double lat1, double lng1, double lat2, double lng2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, result);
        return result[0];
    }
}
