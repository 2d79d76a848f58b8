/*
 * Exercises the cloud-storage data provider's URIs through the app ContentResolver and checks its
 * background access gate. The first test clears all data and adds one folder and four files. It
 * reads them back through the file, folder, per-type and internal views, then checks the MIME
 * types and the temp tables, and that an item URI rejects insert. The second test uses
 * HeldProvider to keep the provider's background tasks from running until release(). It checks
 * that a caller who was already interrupted before asking still gets its answer once those tasks
 * run, and keeps its interrupt flag.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants.ContentUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The provider's URIs over its tables and views, through the app's ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseProviderTest {

    /**
     * Collects one named column from every row, closes the cursor and sorts the values, so the
     * assertions don't depend on the provider's row order; getColumnIndexOrThrow throws if the
     * column is absent.
     */
    private static List<String> names(Cursor cursor, String column) {
        List<String> names = new ArrayList<String>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        cursor.close();
        java.util.Collections.sort(names);
        return names;
    }

    private static ContentValues file(String cloudId, int mimetype, long folderId) {
        ContentValues cv = new ContentValues();
        cv.put("cloud_id", cloudId);
        // The name is the part after the last slash: "/photos/a.jpg" gives "a.jpg", and
        // "/loose.jpg", with its slash at index 0, gives "loose.jpg".
        cv.put("name", cloudId.substring(cloudId.lastIndexOf('/') + 1));
        cv.put("mimetype", mimetype);
        cv.put("folderid", folderId);
        cv.put("camera_make", "maker");
        return cv;
    }

    @Test
    public void urisServeTheTablesAndViews() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        DataProviderHelper.clearAllData(cr); // the database helper is a process-wide singleton
        ContentValues folder = new ContentValues();
        folder.put("cloud_id", "/photos/");
        folder.put("name", "photos");
        folder.put("user_id", "user");
        folder.put("cloud_type", 3);
        long folderId = Long.parseLong(cr.insert(ContentUri.FOLDER_LIST, folder).getLastPathSegment());
        cr.insert(ContentUri.FOLDER_LIST, new ContentValues(folder)); // same cloud_id: replaced, not added
        // The id is read back from the folder table rather than kept from the first insert, so the
        // files point at whichever row now holds /photos/.
        folderId = Long.parseLong(names(cr.query(ContentUri.FOLDER_LIST, null, null, null, null), "_id").get(0));
        // Mimetypes 1, 2 and 4 are the ones the image, video and music views return below;
        // loose.jpg points at folder 99, which no row holds.
        cr.bulkInsert(ContentUri.FILE_LIST, new ContentValues[] {file("/photos/a.jpg", 1, folderId),
                file("/photos/b.mp4", 2, folderId), file("/photos/c.mp3", 4, folderId), file("/loose.jpg", 1, 99)});

        // loose.jpg is left out here because it has no folder named photos.
        assertEquals(java.util.Arrays.asList("a.jpg", "b.mp4", "c.mp3"),
                names(cr.query(ContentUri.FILE_LIST, null, "folder_name = ?", new String[] {"photos"}, null), "name"));
        assertEquals(java.util.Arrays.asList("a.jpg", "b.mp4", "c.mp3"),
                names(cr.query(Uri.withAppendedPath(ContentUri.FILES_UNDER_FOLDER, "" + folderId), null, null, null, null), "name"));
        // Only a.jpg is returned, although loose.jpg has the same mimetype 1.
        assertEquals(java.util.Arrays.asList("a.jpg"), names(cr.query(ContentUri.FILES_IMAGE, null, null, null, null), "name"));
        assertEquals(java.util.Arrays.asList("maker"), names(cr.query(ContentUri.FILES_IMAGE, null, null, null, null), "camera_make"));
        assertEquals(java.util.Arrays.asList("b.mp4"), names(cr.query(ContentUri.FILES_VIDEO, null, null, null, null), "name"));
        assertEquals(java.util.Arrays.asList("c.mp3"), names(cr.query(ContentUri.FILES_MUSIC, null, null, null, null), "name"));
        assertEquals(4, names(cr.query(ContentUri.INTERNAL_FILES, null, null, null, null), "name").size());
        String aId = names(cr.query(ContentUri.INTERNAL_FILES, null, "name = 'a.jpg'", null, null), "_id").get(0);
        // A single file's URI also carries its folder's name as folder_name.
        assertEquals(java.util.Arrays.asList("photos"),
                names(cr.query(Uri.withAppendedPath(ContentUri.FILE_LIST, aId), null, null, null, null), "folder_name"));
        assertEquals(java.util.Arrays.asList("photos"),
                names(cr.query(Uri.withAppendedPath(ContentUri.FOLDER_LIST, "" + folderId), null, null, null, null), "name"));
        assertEquals("vnd.android.cursor.item/vnd.dataprovider.file", cr.getType(Uri.withAppendedPath(ContentUri.FILE_LIST, aId)));
        assertEquals("vnd.android.cursor.dir/vnd.dataprovider.folder", cr.getType(ContentUri.TEMP_FOLDER));

        // The temp tables take the same values as the main ones, and ext1 comes back as written.
        ContentValues tmp = file("/photos/d.jpg", 1, 0);
        tmp.put("ext1", "user");
        cr.insert(ContentUri.TEMP_FILE, tmp);
        cr.insert(ContentUri.TEMP_FOLDER, folder);
        assertEquals(java.util.Arrays.asList("user"), names(cr.query(ContentUri.TEMP_FILE, null, null, null, null), "ext1"));
        assertEquals(1, cr.delete(ContentUri.TEMP_FOLDER, "cloud_id = ?", new String[] {"/photos/"}));
        try {
            cr.insert(Uri.withAppendedPath(ContentUri.FILE_LIST, aId), tmp);
            fail("a single file's URI takes no insert");
        } catch (UnsupportedOperationException expected) {
        }
    }

    /** Holds the release of access until the test hands it on. */
    public static class HeldProvider extends DataBaseProvider {
        /**
         * Task numbers passed to scheduleBackgroundTask, in order, kept until release().
         */
        final List<Integer> held = new ArrayList<Integer>();

        @Override
        protected void scheduleBackgroundTask(int task) {
            held.add(task);
        }

        void release() {
            for (int task : held) {
                super.scheduleBackgroundTask(task);
            }
        }
    }

    @Test
    public void aCallerInterruptedWhileWaitingForAccessIsAnsweredOnceAccessIsGiven() throws Exception {
        // setupContentProvider runs the provider's onCreate, so any task scheduled there lands in
        // held.
        final HeldProvider provider = Robolectric.setupContentProvider(HeldProvider.class);
        final String[] got = new String[2];
        Thread caller = new Thread() {
            @Override
            public void run() {
                // The flag is set before getType, so any wait inside getType sees an interrupted
                // thread from the start.
                interrupt();
                got[0] = provider.getType(ContentUri.TEMP_FOLDER);
                got[1] = String.valueOf(isInterrupted());
            }
        };
        // A daemon thread can't keep the JVM alive if getType never returns.
        caller.setDaemon(true);
        caller.start();
        Thread.sleep(200);
        provider.release();
        caller.join(5000);
        assertEquals("vnd.android.cursor.dir/vnd.dataprovider.folder", got[0]);
        // The interrupt flag is still set after getType returns.
        assertEquals("true", got[1]);
    }
}
