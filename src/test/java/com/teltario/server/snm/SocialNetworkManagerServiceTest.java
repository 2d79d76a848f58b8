package com.teltario.server.snm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.ISocialNetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: a bound client logs in and gets the profile stored and the login callback. */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworkManagerServiceTest {

    @Test
    public void loginThroughTheBinderStoresTheProfileAndCallsBack() throws Exception {
        Application app = SnmTestSupport.freshApp();
        SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
        // LinkedIn (source 256) reports itself with engine code 5.
        SnmTestSupport.Engine engine = new SnmTestSupport.Engine(5, 256, "li-7", "http://127.0.0.1:9/none.png");
        SnmTestSupport.putEngine(service, 256, engine.operation());

        ISocialNetworkManager manager = ISocialNetworkManager.Stub.asInterface(service.onBind(new Intent()));
        SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
        manager.social00000060(callbacks);
        manager.social00000001(256, "ACCOUNT_SINGLE");

        assertEquals("login 256 1", callbacks.next("login"));
        assertTrue(manager.social00000003(256, "ACCOUNT_SINGLE"));
        Cursor cursor = app.getContentResolver().query(SocialNetworkContract.Users.CONTENT_URI,
                new String[] { "user_name", "account", "relation" }, "user_id = ? AND source = 256",
                new String[] { "li-7" }, null);
        assertNotNull(cursor);
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals("User li-7", cursor.getString(0));
            assertEquals("li-7#" + com.teltario.socialnetwork.constants.SocialNetworkSource.getSourceString(256), cursor.getString(1));
            assertEquals("ME", cursor.getString(2));
        } finally {
            cursor.close();
        }
    }

    @Test
    public void flickrProfileWithALocationIsStoredUnderFlickrsMask() throws Exception {
        Application app = SnmTestSupport.freshApp();
        SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
        // Flickr (source 2) reports engine code 6 on its data, as its engine does.
        SnmTestSupport.Engine engine = new SnmTestSupport.Engine(6, 2, "fl-1", "http://127.0.0.1:9/none.png");
        SNSPlace place = new SNSPlace();
        place.setPlaceId("oslo-1");
        place.setName("Oslo");
        engine.me.setUserCurrentLocation(place);
        SnmTestSupport.putEngine(service, 2, engine.operation());

        ISocialNetworkManager manager = ISocialNetworkManager.Stub.asInterface(service.onBind(new Intent()));
        SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
        manager.social00000060(callbacks);
        manager.social00000001(2, "ACCOUNT_SINGLE");

        assertEquals("login 2 1", callbacks.next("login"));
        assertEquals(1, count(app, SocialNetworkContract.Users.CONTENT_URI, "user_id = ? AND source = 2", "fl-1"));
        assertEquals(1, count(app, SocialNetworkContract.Locations.CONTENT_URI, "location_id = ? AND source = 2", "oslo-1"));
    }

    private static int count(Application app, android.net.Uri uri, String selection, String id) {
        Cursor cursor = app.getContentResolver().query(uri, null, selection, new String[] { id }, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
