/*
 * Runs ImageClusteringService under Robolectric against fake media and weather providers and
 * checks what it writes. The first test seeds camera and non-camera media plus one stale stored
 * event, then runs the service's looper to completion. It then reads the events in start order and
 * checks the rewritten media descriptions. The second test installs the weather app's package,
 * fills its provider, and checks the forecast stored with an event taken now.
 */
package com.teltario.photoclusteringservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageClusteringServiceTest {
    private static final long T0 = 1588320000000L; // 2020-05-01
    private static final long MIN = 60 * 1000L;

    @Test
    public void clustersCameraMediaIntoEventsAndTagsThem() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        PhoneProviders.Media media = Robolectric.setupContentProvider(PhoneProviders.Media.class, "media");
        // Only media in this bucket are expected to be clustered; the item in the "other" bucket
        // must stay untouched.
        String camera = ImageClusteringService.INTERNAL_CAMERA_BUCKET_ID;
        // Shots at 0, 20, 70 and 75 minutes are expected to form one event; far comes three days
        // (4,320 minutes) later and forms its own.
        long a = media.add(1, camera, T0, null);
        long b = media.add(1, camera, T0 + 20 * MIN, "Event_12_beach");
        long c = media.add(3, camera, T0 + 70 * MIN, null);
        long d = media.add(1, camera, T0 + 75 * MIN, null);
        long far = media.add(1, camera, T0 + 3 * 24 * 60 * MIN, "x");
        long elsewhere = media.add(1, "other", T0, "y");
        // A stored virtual event whose media are gone becomes LEGACY.
        ContentValues stale = new PhotoEvent(-1).toContentValues();
        stale.put("count", 2);
        // The provider's id for the stale row is the last path segment of the returned URI.
        int staleId = Integer.parseInt(resolver.insert(PhotoEventContentProvider.CONTENT_URI, stale).getLastPathSegment());

        ImageClusteringService service = Robolectric.buildService(ImageClusteringService.class,
                new Intent(app, ImageClusteringService.class)).create().startCommand(0, 1).get();
        // The work is queued on the service's own looper, read from its private field, so idling
        // that looper runs the clustering before the assertions.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();

        Cursor cur = resolver.query(PhotoEventContentProvider.PRIVATE_URI, null, null, null, "start ASC");
        // Three rows are expected: the stale event, the four-shot event and the one-shot event.
        assertEquals(3, cur.getCount());
        cur.moveToFirst();
        // The stale row keeps its id and sorts first by start.
        assertEquals(staleId, cur.getInt(cur.getColumnIndex("_id")));
        assertEquals(PhotoEvent.EVENT_STATE.LEGACY.ordinal(), cur.getInt(cur.getColumnIndex("state")));
        cur.moveToNext();
        int first = cur.getInt(cur.getColumnIndex("_id"));
        assertEquals(4, cur.getInt(cur.getColumnIndex("count")));
        assertEquals(T0, cur.getLong(cur.getColumnIndex("start")));
        // The event spans from the earliest shot, a, to the latest, d.
        assertEquals(T0 + 75 * MIN, cur.getLong(cur.getColumnIndex("end")));
        // The cover is the media URI of d, the latest shot in the event.
        assertEquals("content://media/external/images/media/" + d, cur.getString(cur.getColumnIndex("cover")));
        cur.moveToNext();
        int second = cur.getInt(cur.getColumnIndex("_id"));
        assertEquals(1, cur.getInt(cur.getColumnIndex("count")));
        cur.close();

        // Each clustered item's description becomes "PE_", its event id, "_" and a tag. The tag is
        // the old description with an "Event_12_" prefix removed: b keeps "beach", far keeps "x",
        // and a null description leaves nothing after the underscore.
        assertEquals("PE_" + first + "_", media.description(a));
        assertEquals("PE_" + first + "_beach", media.description(b));
        assertEquals("PE_" + first + "_", media.description(c));
        assertEquals("PE_" + first + "_", media.description(d));
        assertEquals("PE_" + second + "_x", media.description(far));
        assertEquals("y", media.description(elsewhere));
        // The service must also announce the change with this broadcast action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> "com.teltario.sitd.pkg.photoclustering.azs.EVENT_UPDATE".equals(i.getAction())));
    }

    /** With the weather app installed, an event taken today keeps the current local forecast. */
    @Test
    public void todaysEventKeepsTheLocalWeather() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo weatherApp = new PackageInfo();
        weatherApp.packageName = "com.teltario.weathertime";
        weatherApp.applicationInfo = new ApplicationInfo();
        weatherApp.applicationInfo.packageName = weatherApp.packageName;
        // Registers the weather app's package so that the service finds it installed.
        shadowOf(app.getPackageManager()).installPackage(weatherApp);
        PhoneProviders.Weather weather = Robolectric.setupContentProvider(PhoneProviders.Weather.class,
                "com.teltario.weathertime.provider");
        ContentValues unit = new ContentValues();
        unit.put("tempunits", "C");
        // The temperature unit comes from the widgetcity table, not from the city rows.
        weather.add("widgetcity", unit);
        for (int current = 0; current < 2; current++) {
            ContentValues city = new ContentValues();
            // Every CITY column is first set to "1", and then the fields under test are
            // overwritten.
            for (String column : PhoneProviders.Weather.CITY) {
                city.put(column, "1");
            }
            // Two cities are stored; the expected forecast is the row with currentLocation 0,
            // Taipei.
            city.put("currentLocation", current);
            city.put("cityname", current == 0 ? "Taipei" : "Elsewhere");
            city.put("temperature", 23.6f);
            city.put("lastupdate_long", 42L);
            weather.add("cityweather", city);
        }
        PhoneProviders.Media media = Robolectric.setupContentProvider(PhoneProviders.Media.class, "media");
        // Taken now, so that the event falls on today.
        media.add(1, ImageClusteringService.INTERNAL_CAMERA_BUCKET_ID, System.currentTimeMillis(), null);

        ImageClusteringService service = Robolectric.buildService(ImageClusteringService.class,
                new Intent(app, ImageClusteringService.class)).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();

        // Reads CONTENT_URI here rather than PRIVATE_URI, and takes the first event row.
        Cursor cur = app.getContentResolver().query(PhotoEventContentProvider.CONTENT_URI, null, null, null, null);
        cur.moveToFirst();
        // The weather column holds a JSON array whose first object is the forecast.
        JSONObject forecast = new JSONArray(cur.getString(cur.getColumnIndex("weather"))).getJSONObject(0);
        cur.close();
        assertEquals("Taipei", forecast.getString("cityname"));
        assertEquals("C", forecast.getString("tempunits"));
        // The 23.6 put in the provider comes back as the whole number 24.
        assertEquals(24, forecast.getInt("temperature"));
        // lastupdate_long is copied through unchanged.
        assertEquals(42L, forecast.getLong("lastupdate_long"));
    }
}
