/*
 * Holds one stored photo event and clusters new images into it. fromCursor and toContentValues map
 * it to and from the photoevent table, and addAllImages folds images into its time span, count,
 * cover and location. The dirty flag records any change made by addAllImages, setImageCount or
 * setCoverImageUriAndGeoLoc, so a caller can write back only changed events; nothing in this class
 * resets it. chekcShouldIncludeImage decides whether an image may join, and compareTo orders
 * events by start time.
 */
package com.teltario.photoclusteringservice;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** One row of the `photoevent` table, with the images clustered into it in this pass. */
public class PhotoEvent implements Comparable<PhotoEvent> {
    /** An image this close in time to the event, or within a day and this near to it, joins it. */
    static final long INCLUDE_TIME_MS = 3 * 60 * 60 * 1000L;
    static final long INCLUDE_PLACE_TIME_MS = 24 * 60 * 60 * 1000L;
    static final float INCLUDE_DISTANCE_M = 1000f;

    /** Stored as ordinal() in the `state` column: keep the order. */
    public enum EVENT_STATE { VIRTUAL, LEGACY, CONCRETE }

    /**
     * The row's _id once stored. While the event is new it is negative, which makes
     * toContentValues leave _id out.
     */
    private int index;
    /**
     * Images across all passes: the stored count plus each image added now. It may exceed
     * images.size().
     */
    private int count;
    /**
     * Not a column: toContentValues never writes it and setting it does not mark the event dirty.
     */
    private int tempCount;
    private String cover;
    private String coverLat;
    private String coverLng;
    private long start;
    private long end;
    private String lat;
    private String lng;
    private String path;
    private EVENT_STATE state = EVENT_STATE.VIRTUAL;
    private String title;
    private String weather;
    private String calEvent;
    private boolean dirty;
    /**
     * Only the images added in this pass. An event read by fromCursor starts with none here even
     * when count is positive.
     */
    private final List<Image> images = new ArrayList<>();

    /** A new event; the index is negative until the row is inserted. */
    public PhotoEvent(int index) {
        this.index = index;
    }

    public static PhotoEvent fromCursor(Cursor cur) {
        // tempCount and images are not columns, so they start at 0 and empty. Every column read
        // here must be in the cursor's projection.
        PhotoEvent event = new PhotoEvent(cur.getInt(cur.getColumnIndex("_id")));
        event.count = cur.getInt(cur.getColumnIndex("count"));
        event.cover = cur.getString(cur.getColumnIndex("cover"));
        event.coverLat = cur.getString(cur.getColumnIndex("coverLat"));
        event.coverLng = cur.getString(cur.getColumnIndex("coverLng"));
        event.end = cur.getLong(cur.getColumnIndex("end"));
        event.lat = cur.getString(cur.getColumnIndex("lat"));
        event.lng = cur.getString(cur.getColumnIndex("lng"));
        event.path = cur.getString(cur.getColumnIndex("path"));
        event.start = cur.getLong(cur.getColumnIndex("start"));
        // state holds an ordinal. A stored value outside 0..2 throws
        // ArrayIndexOutOfBoundsException.
        event.state = EVENT_STATE.values()[cur.getInt(cur.getColumnIndex("state"))];
        event.title = cur.getString(cur.getColumnIndex("title"));
        event.weather = cur.getString(cur.getColumnIndex("weather"));
        event.calEvent = cur.getString(cur.getColumnIndex("calEvent"));
        return event;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // Leaving _id out of the values lets SQLite assign the integer primary key on insert.
        if (index >= 0) {
            cv.put("_id", index);
        }
        cv.put("count", count);
        cv.put("cover", cover);
        cv.put("coverLat", coverLat);
        cv.put("coverLng", coverLng);
        cv.put("end", end);
        cv.put("lat", lat);
        cv.put("lng", lng);
        cv.put("path", path);
        cv.put("start", start);
        cv.put("state", state.ordinal());
        cv.put("title", title);
        cv.put("weather", weather);
        cv.put("calEvent", calEvent);
        return cv;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public EVENT_STATE getState() {
        return state;
    }

    public long getStartTime() {
        return start;
    }

    public long getEndTime() {
        return end;
    }

    public List<Image> getImages() {
        return images;
    }

    /** Takes the images into the event: widens its time span, counts them, and covers it with the newest. */
    public void addAllImages(List<Image> newImages) {
        for (Image image : newImages) {
            // The span is seeded from the first image only for a brand-new event. A stored event
            // with count above 0 keeps its loaded start and end.
            if (images.isEmpty() && count == 0) {
                start = image.createdWhen;
                end = image.createdWhen;
            }
            // start only moves earlier. With start at 10:00, an image at 09:40 makes start 09:40
            // and leaves end unchanged.
            start = Math.min(start, image.createdWhen);
            // The cover follows the newest image: one taken at or after end takes over the cover
            // and its coordinates, which become null if it has none. An event with no cover takes
            // the first image whatever its time. With end at 12:00, an image at 12:00 replaces the
            // cover and one at 11:00 does not.
            if (image.createdWhen >= end || cover == null) {
                end = Math.max(end, image.createdWhen);
                cover = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(image.getId())).toString();
                coverLat = image.hasLocation() ? String.valueOf(image.getLatitude()) : null;
                coverLng = image.hasLocation() ? String.valueOf(image.getLongitude()) : null;
            }
            // The event location is taken once, from the first image that has one, and never moved
            // afterward.
            if (lat == null && image.hasLocation()) {
                lat = String.valueOf(image.getLatitude());
                lng = String.valueOf(image.getLongitude());
            }
            images.add(image);
            count++;
            dirty = true;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public int getImageCount() {
        return count;
    }

    /** A changed count is written back. */
    public void setImageCount(int count) {
        // An unchanged count leaves dirty as it was, so setting the same value causes no write.
        if (this.count != count) {
            this.count = count;
            dirty = true;
        }
    }

    public int getTempCount() {
        return tempCount;
    }

    public void setTempCount(int tempCount) {
        this.tempCount = tempCount;
    }

    /** A changed cover is written back. */
    public void setCoverImageUriAndGeoLoc(Uri uri, String lat, String lng) {
        // A null uri clears the cover. TextUtils.equals treats two nulls as equal, so clearing an
        // already empty cover changes nothing.
        String newCover = uri == null ? null : uri.toString();
        if (!TextUtils.equals(cover, newCover) || !TextUtils.equals(coverLat, lat) || !TextUtils.equals(coverLng, lng)) {
            cover = newCover;
            coverLat = lat;
            coverLng = lng;
            dirty = true;
        }
    }

    public Uri getUri() {
        // Points at the stored row only after index holds its _id. A new event gives a uri ending
        // in its negative index.
        return Uri.withAppendedPath(PhotoEventContentProvider.CONTENT_URI, String.valueOf(index));
    }

    /** True when the event ends today (local time). */
    public boolean isTodayEvent() {
        // Compares local calendar days: an event that ended at 23:59 yesterday is not today, even
        // minutes later.
        Calendar now = Calendar.getInstance();
        Calendar ended = Calendar.getInstance();
        ended.setTimeInMillis(end);
        return now.get(Calendar.YEAR) == ended.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == ended.get(Calendar.DAY_OF_YEAR);
    }

    public String getInstaWeatherJSON() {
        return weather;
    }

    /** Looser than {@link Image#checkRelatioWith}: near enough in time, or within a day and near enough in place. */
    public boolean chekcShouldIncludeImage(Image image) {
        // The window widens both ends by three hours. An event spanning 10:00 to 12:00 accepts
        // images from 07:00 to 15:00 with no place check.
        if (image.createdWhen >= start - INCLUDE_TIME_MS && image.createdWhen <= end + INCLUDE_TIME_MS) {
            return true;
        }
        // Outside that window, the place test needs a stored event location and an image with a
        // location, and the image must lie within a day of the span. Any miss returns false.
        if (lat == null || lng == null || !image.hasLocation()
                || image.createdWhen < start - INCLUDE_PLACE_TIME_MS || image.createdWhen > end + INCLUDE_PLACE_TIME_MS) {
            return false;
        }
        // lat and lng hold String.valueOf doubles, so parseDouble reads them back. Example: for an
        // event spanning 10:00 to 12:00, an image at 20:00 joins if 400 m away but not if 1.5 km
        // away.
        return Image.distance(Double.parseDouble(lat), Double.parseDouble(lng),
                image.getLatitude(), image.getLongitude()) <= INCLUDE_DISTANCE_M;
    }

    /** Chronological, by start time. */
    @Override
    public int compareTo(PhotoEvent other) {
        // Events with the same start compare as equal, so a stable sort keeps their relative
        // order.
        return Long.compare(start, other.start);
    }
}
