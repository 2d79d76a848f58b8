/*
 * Checks that the sync service moves every row from the older photo-event provider into the new
 * provider, empties the old one, and then announces that it has finished. The old provider is
 * registered under the older authority with one fully filled event and one mostly null event. The
 * PRVIDER_EXIST query returns no rows before the sync and one row after it, which shows the
 * migration was recorded. The service finishes asynchronously, so the test waits on the
 * hasBeenSynced preference before it checks rows and broadcasts.
 */
package com.teltario.photoclusteringservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncDataServiceTest {

    @Test
    public void migratesOldEventsOnceAndAnnouncesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        PhoneProviders.OldPhotoEvents old = Robolectric.setupContentProvider(PhoneProviders.OldPhotoEvents.class,
                "com.teltario.photoclusteringservice.contentprovider");
        // Numbers such as state "2", count "5" and end "2000" are stored as strings here, and the
        // checks below read them back as the integers 2, 5 and 2000.
        old.rows.add(new Object[] {7, "25.0", "121.5", "Trip", "123", "2", "5", "1000", "2000",
                "content://media/external/images/media/9", "25.1", "121.6", "cal7", "[{\"cityname\":\"A\"}]"});
        // The nulls in the location, path, cover, calendar and weather cells check that missing
        // values do not stop a row from being moved.
        old.rows.add(new Object[] {8, null, null, "Home", null, "0", "1", "3000", "4000", null, null, null, null, null});
        assertEquals(0, resolver.query(PhotoEventContentProvider.PRVIDER_EXIST, null, null, null, null).getCount());

        // startCommand only starts the work; the sync completes later, which is why the loop below
        // waits.
        Robolectric.buildService(SyncDataService.class, new Intent(app, SyncDataService.class)).create().startCommand(0, 1);
        // Polls for up to ten seconds, idling the main looper every 20 ms so that work the service
        // posts to the main thread can run and set the flag.
        long until = System.currentTimeMillis() + 10000;
        while (!app.getSharedPreferences("sync_preference", Context.MODE_PRIVATE).getBoolean("hasBeenSynced", false)
                && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(old.rows.isEmpty());
        // Sorted by start, the Trip row (start 1000) comes before Home (start 3000).
        Cursor cur = resolver.query(PhotoEventContentProvider.PRIVATE_URI, null, null, null, "start ASC");
        assertEquals(2, cur.getCount());
        cur.moveToFirst();
        assertEquals("Trip", cur.getString(cur.getColumnIndex("title")));
        assertEquals(2, cur.getInt(cur.getColumnIndex("state")));
        assertEquals(5, cur.getInt(cur.getColumnIndex("count")));
        assertEquals(2000, cur.getLong(cur.getColumnIndex("end")));
        assertEquals("cal7", cur.getString(cur.getColumnIndex("calEvent")));
        assertEquals("[{\"cityname\":\"A\"}]", cur.getString(cur.getColumnIndex("weather")));
        cur.moveToNext();
        assertEquals("Home", cur.getString(cur.getColumnIndex("title")));
        cur.close();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The order matters: the sync-complete broadcast, with ignore_preference set, is sent
        // before the migration-done broadcast.
        assertEquals("com.teltario.photoclusteringservice.azs.synccomplete", sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("ignore_preference", false));
        assertEquals("com.teltario.photoclusteringservice.azs.MIGRATION_DONE", sent.get(1).getAction());
        assertEquals(1, resolver.query(PhotoEventContentProvider.PRVIDER_EXIST, null, null, null, null).getCount());
    }
}
