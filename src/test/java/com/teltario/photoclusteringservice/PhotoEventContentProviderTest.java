/*
 * Tests the photo-event content provider through the app's resolver. A media provider is seeded
 * with two images in bucket b1, and three events are inserted through the provider's public URI.
 * The events are then read back under the photoevents, photoeventsInternal, photoEventLink and
 * photoWeather paths. The checks cover which paths hide legacy events, how a calendar event id
 * moves from one event to another on update, how a link's cover and a weather reading are chosen,
 * and that a delete removes one row while an unknown column or path is refused.
 */
package com.teltario.photoclusteringservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoEventContentProviderTest {
    private static final String AZS = "content://com.teltario.photoclusteringservice.contentprovider.azs/";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Every event spans start 150 to end 400. The returned URI must be CONTENT_URI plus a numeric
     * id; the regex strips that trailing /id before the comparison, and the id string is returned
     * for building later paths.
     */
    private String insert(int state, String path, String calEvent, String weather) {
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        cv.put("path", path);
        cv.put("calEvent", calEvent);
        cv.put("weather", weather);
        cv.put("start", 150);
        cv.put("end", 400);
        Uri uri = resolver.insert(PhotoEventContentProvider.CONTENT_URI, cv);
        assertEquals(PhotoEventContentProvider.CONTENT_URI, Uri.parse(uri.toString().replaceAll("/[0-9]+$", "")));
        return uri.getLastPathSegment();
    }

    private String[] column(String uri, String[] projection, String selection, String name) {
        // Rows are sorted by _id, so array positions follow insertion order. The array is sized
        // from getCount and filled by cursor position.
        Cursor cur = resolver.query(Uri.parse(AZS + uri), projection, selection, null, "_id ASC");
        String[] values = new String[cur.getCount()];
        while (cur.moveToNext()) {
            values[cur.getPosition()] = cur.getString(cur.getColumnIndex(name));
        }
        cur.close();
        return values;
    }

    @Test
    public void servesEventsLinksAndWeather() {
        PhoneProviders.Media media = Robolectric.setupContentProvider(PhoneProviders.Media.class, "media");
        media.add(1, "b1", 100, null);
        // Only the second image's id is kept, because the link cover must point at the bucket's
        // newest image (datetaken 200 beats 100).
        long newest = media.add(1, "b1", 200, null);
        String a = insert(0, "b1", "cal1", "[{\"t\":0,\"lastupdate_long\":100},{\"t\":1,\"lastupdate_long\":200},"
                + "{\"t\":2,\"lastupdate_long\":300}]");
        String legacy = insert(PhotoEvent.EVENT_STATE.LEGACY.ordinal(), "b1", "cal2", null);
        String noImages = insert(0, "b2", null, null);

        // Looked up by id, the legacy event is hidden on the public path but visible on the
        // internal one, while the plain photoevents list returns all three rows.
        assertEquals(0, column("photoevents/" + legacy, null, null, "_id").length);
        assertEquals(1, column("photoeventsInternal/" + legacy, null, null, "_id").length);
        assertEquals(3, column("photoevents", null, null, "_id").length);

        // A calendar event links to one photo event only.
        ContentValues link = new ContentValues();
        link.put("calEvent", "cal1");
        assertEquals(1, resolver.update(Uri.parse(AZS + "photoevents/" + noImages), link, null, null));
        // After the link moves to noImages, event a holds an empty string rather than null.
        assertEquals("", column("photoevents/" + a, null, null, "calEvent")[0]);

        // Links: non-legacy events whose bucket holds an image, covered by its newest image.
        assertEquals(1, column("photoEventLink", null, null, "_id").length);
        assertEquals("content://media/external/images/media/" + newest,
                column("photoEventLink/" + a, null, null, "cover")[0]);
        // noImages gets no link because bucket b2 holds no image, and legacy is excluded by its
        // state, which leaves a as the single link row.
        assertEquals(0, column("photoEventLink/" + noImages, null, null, "_id").length);

        // Weather: the last reading made by the time the photo was taken.
        assertEquals("{\"t\":1,\"lastupdate_long\":200}",
                column("photoWeather", null, "_id = " + a + " AND start <= 250 AND end >= 250", "weather")[0]);
        // With start <= 250, the readings at 100 and 200 qualify and 300 does not, so the check
        // above gets the reading at 200. With no selection, the latest reading, 300, comes back.
        assertEquals("{\"t\":2,\"lastupdate_long\":300}", column("photoWeather", null, null, "weather")[0]);
        assertNull(resolver.getType(PhotoEventContentProvider.CONTENT_URI));

        // Deleting a leaves the legacy and noImages rows, and the internal path counts both of
        // them.
        assertEquals(1, resolver.delete(Uri.parse(AZS + "photoevents/" + a), null, null));
        assertEquals(2, column("photoeventsInternal", null, null, "_id").length);
        // A column outside the allowed projection and a path the provider does not match must both
        // raise IllegalArgumentException; fail names whichever pair got through.
        for (String[] bad : new String[][] {{"photoevents", "secret"}, {"elsewhere", "_id"}}) {
            try {
                column(bad[0], new String[] {bad[1]}, null, "_id");
                fail(bad[0] + " " + bad[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
