/*
 * Checks image downloads driven by SocialNetworkManagerService. In the first test an ImageServer
 * publishes bytes, a login names that URL as the avatar, and the loop pumps the main looper until
 * an "image" callback arrives. The provider's avatar row must then hold the URL and a local path
 * whose file has the same bytes. In the second test a GraphServer from SnmTestSupport.facebook
 * describes a cover, an album and a photo. Two manager calls trigger the updates, and assertStored
 * polls each of the three provider rows until it has a path under its own .thumbnails folder,
 * holding the bytes and no longer dirty.
 */
package com.teltario.server.snm.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.socialnetwork.ISocialNetworkManager;
import com.teltario.socialnetwork.facebook.FacebookPhone;
import com.teltario.stubs.GraphServer;
import com.teltario.stubs.ImageServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Job 5: after a profile update the avatar is fetched from its host into the cache, its path is
 * written back to the provider and the image callback goes out; so are a Facebook profile's
 * cover, an album's cover and the album's photo thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarDownloadTest {
    /**
     * A new server for each test instance, stopped in tearDown.
     */
    private final ImageServer images;

    public AvatarDownloadTest() throws Exception {
        images = new ImageServer();
    }

    @After
    public void tearDown() {
        images.stop();
    }

    @Test
    public void avatarIsDownloadedStoredAndAnnounced() throws Exception {
        Application app = SnmTestSupport.freshApp();
        byte[] png = new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3, 4 };
        // publish serves the bytes at that path with the given content type and returns their URL,
        // which login passes in as the avatar.
        String url = images.publish("/avatars/li-3.png", "image/png", png);
        SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
        SnmTestSupport.Callbacks callbacks = SnmTestSupport.login(service, 256, 5, "li-3", url);

        String event = null;
        // About 15 seconds in all: each round idles the main looper and then waits up to 100 ms
        // for an event. Events that do not start with "image" are dropped.
        long end = System.currentTimeMillis() + 15000;
        while (event == null && System.currentTimeMillis() < end) {
            // The download handler answers on the main thread.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            String next = callbacks.events.poll(100, TimeUnit.MILLISECONDS);
            if (next != null && next.startsWith("image")) {
                event = next;
            }
        }
        assertEquals("image true 17 " + url, event);

        // usd_data2 must hold the source URL and usd_data1 the cached file's path; the user's row
        // is found through a subquery on users.user_id.
        Cursor cursor = app.getContentResolver().query(SocialNetworkContract.UserData.CONTENT_URI,
                new String[] { "usd_data2", "usd_data1" }, "data_type = 'avator' AND raw_user_id = (SELECT _id FROM users WHERE user_id = ?)",
                new String[] { "li-3" }, null);
        assertNotNull(cursor);
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals(url, cursor.getString(0));
            File file = new File(cursor.getString(1));
            // The cached file must match the published bytes exactly.
            assertArrayEquals(png, Files.readAllBytes(file.toPath()));
        } finally {
            cursor.close();
        }
    }

    @Test
    public void facebookCoverAlbumCoverAndPhotoThumbnailsAreStored() throws Exception {
        Application app = SnmTestSupport.freshApp();
        // Returns the GraphServer this test fills; the finally block stops it.
        GraphServer graph = SnmTestSupport.facebook(app);
        try {
            byte[] jpeg = new byte[] { (byte) 0xff, (byte) 0xd8, 5, 6, 7, (byte) 0xff, (byte) 0xd9 };
            String cover = images.publish("/fb/cover.jpg", "image/jpeg", jpeg);
            String photo = images.publish("/fb/ph1.jpg", "image/jpeg", jpeg);
            graph.me(new JSONObject().put("id", FacebookPhone.ME).put("name", "Ann").put("cover", new JSONObject().put("source", cover)));
            // Photo ph1 sits in album a1 and has the profile user as its author; its source is the
            // published image URL.
            graph.put(new JSONObject().put("id", "ph1").put("source", photo).put("album", new JSONObject().put("id", "a1"))
                    .put("from", new JSONObject().put("id", FacebookPhone.ME)));
            // Album a1 names ph1 as its cover photo, so the album cover and the photo thumbnail
            // are the same image.
            graph.put(new JSONObject().put("id", "a1").put("name", "Trip").put("count", 1).put("cover_photo", "ph1")
                    .put("from", new JSONObject().put("id", FacebookPhone.ME)));
            // These links let the profile's albums and the album's photos be listed from the
            // server.
            graph.link(FacebookPhone.ME, "albums", "a1");
            graph.link("a1", "photos", "ph1");
            SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
            SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
            ISocialNetworkManager manager = SnmTestSupport.profileStored(service, 1, callbacks);
            manager.social00000033(1, "ACCOUNT_SINGLE", FacebookPhone.ME);
            // Each manager call is followed by a wait for its update callback, so the album call
            // starts only after the profile update has been reported.
            assertEquals("update 1 264 1", callbacks.next("update 1 264"));
            manager.social00000035(1, "ACCOUNT_SINGLE", "a1", null);
            assertEquals("update 1 266 1", callbacks.next("update 1 266"));
            // The profile cover, the album cover and the photo thumbnail each land in their own
            // folder under .thumbnails.
            assertStored(app, jpeg, SocialNetworkContract.UserData.CONTENT_URI, "usd_data1", "data_type = 'cover'", "/user/cover/");
            assertStored(app, jpeg, SocialNetworkContract.Albums.CONTENT_URI, "cover", "album_id = 'a1'", "/album/");
            assertStored(app, jpeg, SocialNetworkContract.Media.CONTENT_URI, "thumbnail_data", "media_id = 'ph1'", "/media/photo/");
        } finally {
            graph.stop();
        }
    }

    /** Waits for the row's image path; the file there holds the image and the row is no longer dirty. */
    private static void assertStored(Application app, byte[] image, android.net.Uri uri, String pathColumn, String selection,
            String folder) throws Exception {
        // Stays null until a row with a non-null path is seen. dirty stays -1 if no row ever
        // appears, which the assertions would then report.
        String path = null;
        int dirty = -1;
        // Up to 150 polls 100 ms apart, about 15 seconds, and the loop stops at the first non-null
        // path.
        for (int i = 0; i < 150 && path == null; i++) {
            Thread.sleep(100);
            Cursor cursor = app.getContentResolver().query(uri, new String[] { pathColumn, "dirty" }, selection, null, null);
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
                dirty = cursor.getInt(1);
            }
            cursor.close();
        }
        // The selection is used as the message, so a timeout names the row that never got a path.
        assertNotNull(selection, path);
        assertTrue(path, path.contains("/.thumbnails" + folder));
        assertArrayEquals(image, Files.readAllBytes(new File(path).toPath()));
        assertEquals(0, dirty);
    }
}
