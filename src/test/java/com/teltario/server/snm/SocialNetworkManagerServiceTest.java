/*
 * Drives the service end to end. Each test starts from freshApp, creates the service through
 * Robolectric, and gives it a network engine: either a proxy Engine planted by reflection, or the
 * Facebook and Google sign-ins prepared on the phone. The test then calls the service through the
 * binder and waits on the recorded callback lines. Results are checked by querying the provider
 * directly, through count or a cursor, so the tests verify what was stored rather than what the
 * engine returned.
 */
package com.teltario.server.snm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.database.Cursor;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.ISocialNetworkManager;
import com.teltario.socialnetwork.facebook.FacebookPhone;
import com.teltario.socialnetwork.googleplus.ui.GoogleLoginActivity;
import com.teltario.stubs.GraphServer;
import com.teltario.stubs.PicasaServer;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 1: a bound client logs in and gets the profile stored and the login callback. */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworkManagerServiceTest {

    @Test
    public void loginThroughTheBinderStoresTheProfileAndCallsBack() throws Exception {
        Application app = SnmTestSupport.freshApp();
        // create() runs onCreate. This test plants its engine without waiting for the start-up
        // pass.
        SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
        // LinkedIn (source 256) reports itself with engine code 5.
        SnmTestSupport.Engine engine = new SnmTestSupport.Engine(5, 256, "li-7", "http://127.0.0.1:9/none.png");
        // putEngine replaces the service's own engine for 256 before any client call.
        SnmTestSupport.putEngine(service, 256, engine.operation());

        ISocialNetworkManager manager = ISocialNetworkManager.Stub.asInterface(service.onBind(new Intent()));
        SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
        manager.social00000060(callbacks);
        manager.social00000001(256, "ACCOUNT_SINGLE");

        // The login line carries the source the client asked for, not the engine's code 5: "login
        // 256 1".
        assertEquals("login 256 1", callbacks.next("login"));
        assertTrue(manager.social00000003(256, "ACCOUNT_SINGLE"));
        // The profile is looked up by the engine's user id, with source 256 written into the
        // selection itself.
        Cursor cursor = app.getContentResolver().query(SocialNetworkContract.Users.CONTENT_URI,
                new String[] { "user_name", "account", "relation" }, "user_id = ? AND source = 256",
                new String[] { "li-7" }, null);
        assertNotNull(cursor);
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals("User li-7", cursor.getString(0));
            // The account column is the user id, then "#", then the source's name string, so here
            // it is "li-7#" followed by getSourceString(256).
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
        // The place is set on the shared profile object, so getMyProfile returns it with the
        // location attached.
        engine.me.setUserCurrentLocation(place);
        SnmTestSupport.putEngine(service, 2, engine.operation());

        ISocialNetworkManager manager = ISocialNetworkManager.Stub.asInterface(service.onBind(new Intent()));
        SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
        manager.social00000060(callbacks);
        manager.social00000001(2, "ACCOUNT_SINGLE");

        assertEquals("login 2 1", callbacks.next("login"));
        // Expects one row each: the profile under source 2, and its current location as its own
        // Locations row keyed by the place id.
        assertEquals(1, count(app, SocialNetworkContract.Users.CONTENT_URI, "user_id = ? AND source = 2", "fl-1"));
        assertEquals(1, count(app, SocialNetworkContract.Locations.CONTENT_URI, "location_id = ? AND source = 2", "oslo-1"));
    }

    @Test
    public void facebookEventsAndCheckinsAreStored() throws Exception {
        Application app = SnmTestSupport.freshApp();
        // Prepared before the service is built, as the helper requires, so the Facebook session
        // exists when the service starts.
        GraphServer graph = SnmTestSupport.facebook(app);
        try {
            // The server's graph holds: event e1 owned by Bob and linked to ME's events; Bob as
            // ME's friend; place pl1; and Bob's status 1002_5, tagged at pl1, in his feed.
            graph.put(new JSONObject().put("id", "e1").put("name", "Party").put("start_time", "1400000000")
                    .put("owner", new JSONObject().put("id", "1002").put("name", "Bob")));
            graph.link(FacebookPhone.ME, "events", "e1");
            graph.put(new JSONObject().put("id", "1002").put("name", "Bob"));
            graph.link(FacebookPhone.ME, "friends", "1002");
            graph.put(new JSONObject().put("id", "pl1").put("name", "Lake Cafe"));
            // created_time is the current clock in the server's stamp format.
            graph.put(new JSONObject().put("id", "1002_5").put("type", "status").put("from", new JSONObject().put("id", "1002"))
                    .put("created_time", GraphServer.stamp(System.currentTimeMillis())).put("place", new JSONObject().put("id", "pl1")));
            graph.link("1002", "feed", "1002_5");
            SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
            SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
            // Source 1 is Facebook here, as the logout below shows by removing FacebookPhone.ME
            // under source 1.
            ISocialNetworkManager manager = SnmTestSupport.profileStored(service, 1, callbacks);
            // Each request is followed by a wait for its own update line, 267 and then 280, so the
            // second request starts only after the first has reported.
            manager.social00000037(1);
            assertEquals("update 1 267 1", callbacks.next("update 1 267"));
            manager.social00000058(1);
            assertEquals("update 1 280 1", callbacks.next("update 1 280"));
            // Rows are checked by graph ids: the event e1, and a check-in whose page_id is pl1,
            // the place on Bob's status.
            assertEquals(1, count(app, SocialNetworkContract.Events.CONTENT_URI, "event_id = ? AND source = 1", "e1"));
            assertEquals(1, count(app, SocialNetworkContract.Checkins.CONTENT_URI, "page_id = ? AND source = 1", "pl1"));
        } finally {
            // The server is stopped even when an assertion fails.
            graph.stop();
        }
    }

    @Test
    public void googleProfileIsAGoogleRowThatAFacebookLogoutLeaves() throws Exception {
        Application app = SnmTestSupport.freshApp();
        GraphServer graph = SnmTestSupport.facebook(app);
        PicasaServer picasa = new PicasaServer();
        try {
            String name = "ann@example.com";
            // Must run before the service is created. It returns the numeric id that the Users row
            // is checked against.
            String googleId = SnmTestSupport.google(app, picasa, name);
            SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
            SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
            // Facebook is signed in first, so its row exists for the logout below to remove.
            ISocialNetworkManager manager = SnmTestSupport.profileStored(service, 1, callbacks);

            // The login for source 128 names the Google account instead of ACCOUNT_SINGLE.
            manager.social00000001(128, name);
            // The engine opens its sign-in screen from the service's worker thread.
            Intent signIn = null;
            // Skips started activities without the account-name extra. It polls every 20 ms, up to
            // 500 times (about 10 s), and each getNextStartedActivity call consumes one intent.
            for (int i = 0; i < 500 && (signIn == null || !signIn.hasExtra("key.google.account.name")); i++) {
                Thread.sleep(20);
                signIn = Shadows.shadowOf(app).getNextStartedActivity();
            }
            // setup() takes the activity through create, start and resume. Idling the main looper
            // then runs the work it posted, after which the login 128 line is expected.
            Robolectric.buildActivity(GoogleLoginActivity.class, signIn).setup();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals("login 128 1", callbacks.next("login 128"));
            assertEquals(1, count(app, SocialNetworkContract.Users.CONTENT_URI, "user_id = ? AND source = 128", googleId));

            // Logging out source 1 must remove only Facebook's row; the source-128 row is checked
            // afterwards to still be there.
            manager.social00000002(1, "ACCOUNT_SINGLE");
            assertEquals("logout 1 1", callbacks.next("logout 1"));
            assertEquals(0, count(app, SocialNetworkContract.Users.CONTENT_URI, "user_id = ? AND source = 1", FacebookPhone.ME));
            assertEquals(1, count(app, SocialNetworkContract.Users.CONTENT_URI, "user_id = ? AND source = 128", googleId));
        } finally {
            picasa.stop();
            graph.stop();
        }
    }

    private static int count(Application app, android.net.Uri uri, String selection, String id) {
        // A null projection is passed because only the row count is used; the cursor is closed in
        // finally.
        Cursor cursor = app.getContentResolver().query(uri, null, selection, new String[] { id }, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
