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
import com.teltario.stubs.ImageServer;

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
 * written back to the provider and the image callback goes out.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarDownloadTest {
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
        String url = images.publish("/avatars/li-3.png", "image/png", png);
        SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
        SnmTestSupport.Callbacks callbacks = SnmTestSupport.login(service, 256, 5, "li-3", url);

        String event = null;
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

        Cursor cursor = app.getContentResolver().query(SocialNetworkContract.UserData.CONTENT_URI,
                new String[] { "usd_data2", "usd_data1" }, "data_type = 'avator'", null, null);
        assertNotNull(cursor);
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals(url, cursor.getString(0));
            File file = new File(cursor.getString(1));
            assertArrayEquals(png, Files.readAllBytes(file.toPath()));
        } finally {
            cursor.close();
        }
    }
}
