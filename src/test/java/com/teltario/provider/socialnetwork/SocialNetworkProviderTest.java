/*
 * Runs the social network content provider through the app's resolver under its manifest
 * authority. The tests cover inserts that merge duplicates, joined album detail reads, opening an
 * avatar file, cascading user deletes, batch rollback and yield limits, checks on the calling
 * app's permissions, change notifications, and per-type updates of user and stream-item data.
 * Every test starts from an empty database because setUp clears the helper singleton before any
 * resolver call. Rows come from a few ContentValues builders that all use source 1 and account me,
 * so rows differ only in the user, album or raw user ids each test passes.
 */
package com.teltario.provider.socialnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.SecurityCheckManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The provider as the manifest declares it (authority com.teltario.socialnetwork), through the resolver. */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworkProviderTest {

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // The helper is a process-wide singleton; each test gets a fresh database file.
        Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /**
     * Fills every users column an insert needs; batchCommitsAllOrNothing removes user_name from
     * one copy so that insert fails.
     */
    private static ContentValues user(String userId, String name) {
        ContentValues v = new ContentValues();
        v.put("source", 1);
        v.put("account", "me");
        v.put("user_id", userId);
        v.put("user_name", name);
        v.put("relation", "friend");
        v.put("gender", "f");
        return v;
    }

    /**
     * author_id holds the author's user_id string, which the album detail query uses to reach the
     * author's users row.
     */
    private static ContentValues album(String albumId, String authorId) {
        ContentValues v = new ContentValues();
        v.put("source", 1);
        v.put("account", "me");
        v.put("album_id", albumId);
        v.put("album_name", "Album " + albumId);
        v.put("author_id", authorId);
        v.put("cover_url", "http://example.invalid/" + albumId);
        return v;
    }

    /**
     * usd_data1 holds the local file path that openFileDescriptor on the avatar URI opens; a null
     * path is used where no file is read.
     */
    private static ContentValues avatar(long rawUserId, String path) {
        ContentValues v = new ContentValues();
        v.put("raw_user_id", rawUserId);
        v.put("usd_data1", path);
        v.put("usd_data2", "http://example.invalid/a" + rawUserId);
        return v;
    }

    /**
     * Reads one column from every row, ordered by _id, so the list follows insertion order.
     */
    private List<String> column(Uri uri, String name) {
        List<String> values = new ArrayList<String>();
        Cursor c = resolver.query(uri, new String[] {name}, null, null, "_id");
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    @Test
    public void writesRowsAndReadsThemBackJoinedAndAsFile() throws Exception {
        Uri userUri = resolver.insert(SocialNetworkContract.Users.CONTENT_URI, user("u1", "Ann"));
        long rawUser = ContentUris.parseId(userUri);
        // The same user again is an update of that row, not a second one.
        assertEquals(userUri, resolver.insert(SocialNetworkContract.Users.CONTENT_URI, user("u1", "Anna")));

        Uri albumUri = resolver.insert(SocialNetworkContract.Albums.CONTENT_URI, album("a1", "u1"));
        // An album that exists already answers with its row.
        assertEquals(albumUri, resolver.insert(SocialNetworkContract.Albums.CONTENT_URI, album("a1", "u1")));

        // The detail URI joins albums with users, so a qualified column such as users.user_name
        // can be projected. The name read is Anna because the second user insert updated the row.
        Cursor c = resolver.query(SocialNetworkContract.Albums.DETAIL_CONTENT_URI,
                new String[] {"_id", "album_name", "dirty", "users.user_name"},
                "_id = ?", new String[] {String.valueOf(ContentUris.parseId(albumUri))}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Album a1", c.getString(1));
        assertEquals(1, c.getInt(2)); // a cover url without a local cover
        assertEquals("Anna", c.getString(3));
        // The join yields one row for this album, not one per matching user.
        assertEquals(1, c.getCount());
        c.close();

        File image = new File(app.getCacheDir(), "avatar.jpg");
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[] {7, 8, 9});
        out.close();
        assertNotNull(resolver.insert(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI,
                avatar(rawUser, image.getPath())));
        // The last path segment is the raw user id. The provider opens the file recorded in
        // usd_data1 for that user, so the first byte read is the 7 written above.
        ParcelFileDescriptor pfd = resolver.openFileDescriptor(Uri.withAppendedPath(
                SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI, String.valueOf(rawUser)), "r");
        FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
        assertEquals(7, in.read());
        in.close(); // closes the descriptor too

        // Deleting the user takes its user data along.
        assertEquals(1, resolver.delete(SocialNetworkContract.Users.CONTENT_URI, "_id = ?",
                new String[] {String.valueOf(rawUser)}));
        // The user_data table ends up empty, so the avatar row went with the user even though it
        // was inserted through the avatar URI.
        assertTrue(column(SocialNetworkContract.UserData.CONTENT_URI, "_id").isEmpty());
    }

    @Test
    public void batchCommitsAllOrNothing() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(SocialNetworkContract.Users.CONTENT_URI)
                .withValues(user("u1", "Ann")).build());
        // withValueBackReference sets raw_user_id from the id in result 0's URI when the batch
        // runs, replacing the 0 passed to avatar.
        ops.add(ContentProviderOperation.newInsert(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI)
                .withValues(avatar(0, null)).withValueBackReference("raw_user_id", 0).build());
        ContentProviderResult[] results = resolver.applyBatch("com.teltario.socialnetwork", ops);
        assertEquals(2, results.length);
        // The stored raw_user_id, read back as text, equals the new user's id.
        assertEquals(String.valueOf(ContentUris.parseId(results[0].uri)),
                column(SocialNetworkContract.UserData.CONTENT_URI, "raw_user_id").get(0));

        // A failing operation rolls back the ones before it.
        ops.clear();
        ops.add(ContentProviderOperation.newInsert(SocialNetworkContract.Users.CONTENT_URI)
                .withValues(user("u2", "Bob")).build());
        ContentValues noName = user("u3", "Cy");
        noName.remove("user_name");
        ops.add(ContentProviderOperation.newInsert(SocialNetworkContract.Users.CONTENT_URI)
                .withValues(noName).build());
        try {
            // The second insert fails for lack of user_name, so applyBatch throws and u2 from the
            // first operation is rolled back, leaving only u1.
            resolver.applyBatch("com.teltario.socialnetwork", ops);
            fail("the insert without user_name must fail the batch");
        } catch (OperationApplicationException expected) {
        }
        assertEquals(1, column(SocialNetworkContract.Users.CONTENT_URI, "_id").size());

        // At most 499 operations between yield points.
        ops.clear();
        for (int i = 0; i < 500; i++) {
            // Yield is allowed on operations 0 and 250, so no run between yield points exceeds 250
            // operations and the whole batch is accepted.
            ops.add(ContentProviderOperation.newInsert(SocialNetworkContract.Users.CONTENT_URI)
                    .withValues(user("x" + i, "X")).withYieldAllowed(i % 250 == 0).build());
        }
        assertEquals(500, resolver.applyBatch("com.teltario.socialnetwork", ops).length);
        for (int i = 0; i < 500; i++) {
            // The same 500 inserts with no yield point form a single run of 500, which the
            // provider refuses.
            ops.set(i, ContentProviderOperation.newInsert(SocialNetworkContract.Users.CONTENT_URI)
                    .withValues(user("y" + i, "Y")).build());
        }
        try {
            resolver.applyBatch("com.teltario.socialnetwork", ops);
            fail("500 operations without a yield point must be refused");
        } catch (OperationApplicationException expected) {
        }
        // 501 is u1 plus the 500 x users; none of the refused y inserts remains.
        assertEquals(501, column(SocialNetworkContract.Users.CONTENT_URI, "_id").size());
    }

    @Test
    public void accessCheckRefusesAnotherAppWithoutPermission() {
        resolver.insert(SocialNetworkContract.Users.CONTENT_URI, user("u1", "Ann"));
        // A different uid and an arbitrary pid make the provider see a caller from another app.
        // The binder shadow keeps these values for the rest of the test.
        int otherUid = Process.myUid() + 1;
        ShadowBinder.setCallingUid(otherUid);
        ShadowBinder.setCallingPid(4242);
        assertFalse(SecurityCheckManager.checkPermission(app, SecurityCheckManager.PermissionType.ACCESS_SERVICE));
        // Without ACCESS_SERVICE, the provider returns null for query and insert and -1 for update
        // and delete instead of throwing.
        assertNull(resolver.query(SocialNetworkContract.Users.CONTENT_URI, null, null, null, null));
        assertNull(resolver.insert(SocialNetworkContract.Users.CONTENT_URI, user("u2", "Bob")));
        ContentValues rename = new ContentValues();
        rename.put("user_name", "Eve");
        assertEquals(-1, resolver.update(SocialNetworkContract.Users.CONTENT_URI, rename, null, null));
        assertEquals(-1, resolver.delete(SocialNetworkContract.Users.CONTENT_URI, null, null));

        // Granted the read permission, the other app may read but still not write.
        shadowOf(app).grantPermissions(4242, otherUid, "com.teltario.socialnetwork.permission.READ_PROVIDER");
        assertEquals("[Ann]", column(SocialNetworkContract.Users.CONTENT_URI, "user_name").toString());
        // The read permission does not cover writes, so update is still refused with -1.
        assertEquals(-1, resolver.update(SocialNetworkContract.Users.CONTENT_URI, rename, null, null));
    }

    /**
     * Returns only the URIs notified while action runs. The count is taken first and the list
     * afterwards is cut from that index, so notifications from earlier inserts are left out.
     */
    private List<Uri> notifiedDuring(Runnable action) {
        ShadowContentResolver shadow = shadowOf(resolver);
        int before = shadow.getNotifiedUris().size();
        action.run();
        List<Uri> uris = new ArrayList<Uri>();
        for (ShadowContentResolver.NotifiedUri n : shadow.getNotifiedUris().subList(before,
                shadow.getNotifiedUris().size())) {
            uris.add(n.uri);
        }
        return uris;
    }

    @Test
    public void albumDeleteNotifiesEveryAlbumOfAKnownAuthor() {
        long rawUser = ContentUris.parseId(resolver.insert(SocialNetworkContract.Users.CONTENT_URI, user("u1", "Ann")));
        // The author id "null" is a string that matches no user, so this album has no known
        // author.
        resolver.insert(SocialNetworkContract.Albums.CONTENT_URI, album("a0", "null"));
        final long rawAlbum = ContentUris.parseId(
                resolver.insert(SocialNetworkContract.Albums.CONTENT_URI, album("a1", "u1")));
        List<Uri> notified = notifiedDuring(new Runnable() {
            public void run() {
                // Deleting with no selection removes both albums.
                assertEquals(2, resolver.delete(SocialNetworkContract.Albums.CONTENT_URI, null, null));
            }
        });
        // The album with a known author is notified under albums/<raw user id>/<raw album id>; the
        // assertion message lists every notified URI.
        assertTrue(notified.toString(), notified.contains(Uri.parse(
                "content://com.teltario.socialnetwork/albums/" + rawUser + "/" + rawAlbum)));
    }

    @Test
    public void userDataUpdateByTypeKeepsTheCallersSelection() {
        resolver.insert(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI, avatar(1, null));
        resolver.insert(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI, avatar(2, null));
        final ContentValues values = new ContentValues();
        values.put("raw_user_id", 1);
        values.put("usd_data2", "http://example.invalid/new");
        List<Uri> notified = notifiedDuring(new Runnable() {
            public void run() {
                // Only the avatar whose raw_user_id is 1 matches the caller's selection, so
                // exactly one row changes even though the URI names the whole avatar type.
                assertEquals(1, resolver.update(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI,
                        values, "raw_user_id = ?", new String[] {"1"}));
            }
        });
        // In _id order, the second avatar still holds its original address.
        assertEquals("[http://example.invalid/new, http://example.invalid/a2]",
                column(SocialNetworkContract.UserData.CONTENT_URI, "usd_data2").toString());
        // The same URI as an insert of that user's avatar notifies.
        assertEquals("[content://com.teltario.socialnetwork/user_data/avator/1]", notified.toString());
    }
    @Test
    public void streamItemDataUpdateByTypeLeavesTheItemsOtherData() {
        Uri data = SocialNetworkContract.StreamItemData.CONTENT_URI;
        // Inserting through data/photo and data/link stores that segment as each row's data_type,
        // both for stream item 5.
        for (String type : new String[] {"photo", "link"}) {
            ContentValues v = new ContentValues();
            v.put("raw_streamitem_id", 5);
            v.put("sid_data1", type + " 1");
            resolver.insert(Uri.withAppendedPath(data, type), v);
        }
        ContentValues photo = new ContentValues();
        photo.put("sid_data1", "photo 2");
        // photo/5 selects only stream item 5's photo data, so the link row keeps "link 1" and both
        // types stay as inserted.
        assertEquals(1, resolver.update(Uri.withAppendedPath(data, "photo/5"), photo, null, null));
        assertEquals("[photo 2, link 1]", column(data, "sid_data1").toString());
        assertEquals("[photo, link]", column(data, "data_type").toString());
    }
}
