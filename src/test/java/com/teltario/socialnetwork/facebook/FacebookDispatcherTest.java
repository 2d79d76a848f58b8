/*
 * Runs FacebookDispatcher against the GraphServer from FacebookPhone.setUp(). The server holds
 * JSON objects by id and lists of ids under named edges, and a session is created from a dialog
 * token before each test. Each test fills the graph, calls dispatcher methods, and checks either
 * the parsed result objects or what the dispatcher wrote back. One test drives
 * SocialNetworkManagerService and reads its users table through the content provider, and the last
 * checks both logout paths. tearDown stops the server after every test.
 */
package com.teltario.socialnetwork.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.socialnetwork.ISocialNetworkManager;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSCheckinPage;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSEvent;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSNotification;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi;
import com.teltario.socialnetwork.facebook.ui.GreetingActivity;
import com.teltario.socialnetwork.parameters.AlbumParameters;
import com.teltario.socialnetwork.parameters.CheckinParameters;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.NotificationParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.PlaceParameters;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.parameters.UserParameters;
import com.teltario.socialnetwork.parameters.VideoParameters;
import com.teltario.stubs.GraphServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The Graph jobs through FacebookDispatcher, called as the service's engine for source 1 calls it. */
@RunWith(RobolectricTestRunner.class)
public class FacebookDispatcherTest {
    private Application app;
    private GraphServer graph;
    private FacebookDispatcher fb;
    /**
     * Read once per test instance; JUnit builds a new instance for each test method. All
     * created_time stamps and time filters in a test are offsets from this one instant.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The returned server already knows FacebookPhone.ME, the signed-in user whose profile
        // setUp checks below.
        graph = FacebookPhone.setUp();
        // User 1002 names 1003 as significant_other and carries a location. Only 1002 is linked
        // under friends, so 1003 can appear in the friend list only by resolving that reference.
        graph.put(new JSONObject().put("id", "1002").put("name", "Bob").put("significant_other", "1003")
                .put("location", new JSONObject().put("name", "Taipei").put("latitude", 25.033).put("longitude", 121.565)));
        graph.put(new JSONObject().put("id", "1003").put("name", "Cara"));
        graph.link(FacebookPhone.ME, "friends", "1002");
        // The sign-in's result: a token from the official app's dialog.
        Bundle token = new Bundle();
        // The token Bundle uses the keys the dialog result carries; expires_in is a string.
        token.putString("access_token", "tok-1");
        token.putString("expires_in", "5184000");
        // Both checks in setUp are asserted, so every test starts with an accepted token and a
        // profile that resolves to the signed-in user.
        assertTrue(FacebookApiWithGraphApi.createSessionTokenFromDialog(app, token));
        fb = FacebookDispatcher.getInstance(app);
        assertEquals("Ann", fb.getMyProfile("").getUserName());
    }

    @After
    public void tearDown() {
        // Stops the server started by FacebookPhone.setUp() so the next test starts with a fresh
        // graph.
        graph.stop();
    }

    /**
     * Stores a status post with the given id, author and time, and appends its id to the author's
     * feed edge. Some callers add fields such as name or place to the returned object afterwards,
     * and their assertions expect the server to see those fields.
     */
    private JSONObject post(String id, String from, String message, long time) throws Exception {
        JSONObject p = new JSONObject().put("id", id).put("message", message).put("type", "status")
                .put("from", new JSONObject().put("id", from)).put("created_time", GraphServer.stamp(time));
        graph.put(p);
        graph.link(from, "feed", id);
        return p;
    }

    /**
     * Casts the stream result to a list of SNSPost and keeps the ids in the returned order, so
     * assertions compare ordering as one string.
     */
    private static List<String> ids(Object posts) {
        List<String> ids = new ArrayList<String>();
        for (Object p : (List<?>) posts) ids.add(((SNSPost) p).getPostId());
        return ids;
    }

    /**
     * An empty userId posts a status to the signed-in user's feed and returns its id. The id 1002
     * takes the feed-dialog path instead, which returns an empty string.
     */
    private static PostParameters message(String text, String to) {
        PostParameters p = new PostParameters();
        p.setMessage(text);
        p.setUserId(to);
        return p;
    }

    @Test
    public void friendsStreamsAndPosts() throws Exception {
        post("1002_1", "1002", "Bob here", now - 60000);
        graph.put(new JSONObject().put("id", "g1").put("name", "Hikers"));
        graph.put(new JSONObject().put("id", "p1").put("name", "Cafe"));
        graph.link(FacebookPhone.ME, "groups", "g1");
        graph.link(FacebookPhone.ME, "accounts", "p1");

        List<SNSUser> friends = fb.getFriendList();
        assertEquals(2, friends.size()); // Bob and his partner Cara, fetched by batch
        // Index 1 is expected to be 1002, so the partner 1003 comes first in the list.
        SNSUser bob = friends.get(1);
        assertEquals("Cara", ((com.teltario.socialnetwork.facebook.data.User) bob).getSignificant().getUserName());
        assertEquals(25.033, bob.getUserCurrentLocation().getLat(), 1e-9);
        assertEquals(121.565, bob.getUserCurrentLocation().getLong(), 1e-9);

        String status = fb.post(message("Hello", ""));
        String link = fb.post(message("see http://example.com/x", FacebookPhone.ME));
        // A URL inside the message is expected to be stored in the post's link field.
        assertEquals("http://example.com/x", graph.get(link).getString("link"));

        // With type 33 and no id, the stream lists both new posts, newest first, then the friend's
        // post from a minute earlier. Type 34 with id 1002 gives only that user's post, and type
        // 42 with limit 5 gives only the friend's post. With begin time now - 1000, the post from
        // 60000 ms earlier drops out and two remain.
        assertEquals("[" + link + ", " + status + ", 1002_1]",
                ids(fb.getStream(new StreamParameters(33, null, -1, -1, -1, 0, 20)).get("post")).toString());
        assertEquals("[1002_1]", ids(fb.getStream(new StreamParameters(34, "1002", -1, -1, -1, 0, 20)).get("post")).toString());
        assertEquals("[1002_1]", ids(fb.getStream(new StreamParameters(42, null, -1, -1, -1, 0, 5)).get("post")).toString());
        // Type 40 with a post id fetches that single post, whose poster is the signed-in user.
        List<?> one = (List<?>) fb.getStream(new StreamParameters(40, status, -1, -1, -1, 0, 1)).get("post");
        assertEquals(FacebookPhone.ME, ((SNSPost) one.get(0)).getPosterId());
        // Only posts since the begin time.
        assertEquals(2, ids(fb.getStream(new StreamParameters(33, null, -1, now - 1000, -1, 0, 20)).get("post")).size());

        // Type 52 lists the page linked under accounts, with relation 5, ahead of the group, with
        // relation 4.
        List<SNSUser> groupsAndPages = fb.getUserList(new UserParameters(52, null, -1, 0, 0));
        assertEquals("Cafe 5, Hikers 4", groupsAndPages.get(0).getUserName() + " " + groupsAndPages.get(0).getMyRelation()
                + ", " + groupsAndPages.get(1).getUserName() + " " + groupsAndPages.get(1).getMyRelation());

        // A post to a friend goes through the feed dialog screen.
        assertEquals("", fb.post(message("Happy birthday", "1002")));
        // Receiving no post id, the test gets the GreetingActivity intent the dispatcher started
        // and runs that screen.
        Intent greeting = shadowOf(app).getNextStartedActivity();
        GreetingActivity screen = Robolectric.buildActivity(GreetingActivity.class, greeting).setup().get();
        // Polls up to 200 rounds of 20 ms, idling the main looper, until the screen finishes.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        // The friend's feed held one post before, so index 1 is the new one, and its author must
        // be the signed-in user.
        assertEquals(FacebookPhone.ME, graph.get(graph.edge("1002", "feed").get(1)).getJSONObject("from").getString("id"));
    }

    @Test
    public void albumsPhotosCommentsAndLikes() throws Exception {
        // ph1 belongs to album a1 and carries one tag, user 1002 at x 12.5 and y 40, inside its
        // tags data rather than on an edge.
        JSONObject ph = new JSONObject().put("id", "ph1").put("source", "http://img/ph1.jpg").put("width", 640).put("height", 480)
                .put("album", new JSONObject().put("id", "a1")).put("from", new JSONObject().put("id", FacebookPhone.ME))
                .put("created_time", GraphServer.stamp(now - 5000))
                .put("tags", new JSONObject().put("data", new JSONArray().put(new JSONObject().put("id", "1002").put("name", "Bob").put("x", 12.5).put("y", 40))));
        graph.put(ph);
        graph.put(new JSONObject().put("id", "a1").put("name", "Trip").put("count", 1).put("cover_photo", "ph1")
                .put("from", new JSONObject().put("id", FacebookPhone.ME)).put("created_time", GraphServer.stamp(now - 9000)));
        graph.link(FacebookPhone.ME, "albums", "a1");
        graph.link("a1", "photos", "ph1");
        graph.put(new JSONObject().put("id", "v1").put("source", "http://vid/v1.mp4").put("picture", "http://vid/v1.jpg")
                .put("from", new JSONObject().put("id", FacebookPhone.ME)).put("created_time", GraphServer.stamp(now - 7000)));
        graph.link(FacebookPhone.ME, "videos", "v1");

        // Type 8 for the signed-in user returns two albums: the stored album a1 and a Videos album
        // with id video_ plus the user id, which is not stored in the graph.
        List<? extends SNSAlbum> albums = fb.getAlbums(new PhotoParameters(FacebookPhone.ME, 8, 0, 0));
        assertEquals(2, albums.size());
        assertEquals("Trip http://img/ph1.jpg", albums.get(0).getAlbumName() + " " + albums.get(0).getCover().getSourceUrl());
        assertEquals("Videos video_" + FacebookPhone.ME, albums.get(1).getAlbumName() + " " + albums.get(1).getAlbumId());
        List<SNSMedia> photos = fb.getPhotos(new PhotoParameters("a1", 1, 0, 0));
        assertEquals("ph1 640", photos.get(0).getMediaId() + " " + photos.get(0).getWidth());
        // The id myTag_1002 returns the photo whose tags include 1002, and video_ plus the user id
        // returns the entries from the videos edge.
        assertEquals("ph1", fb.getPhotos(new PhotoParameters("myTag_1002", 1, 0, 0)).get(0).getMediaId());
        assertEquals("v1", fb.getPhotos(new PhotoParameters("video_" + FacebookPhone.ME, 1, 0, 0)).get(0).getMediaId());
        assertEquals("http://vid/v1.mp4", fb.getVideo(new VideoParameters() {{ setId("v1"); }}).getSourceUrl());
        List<SNSPhotoTag> tags = fb.getPhotoTags(new PhotoParameters("ph1", 6, 0, 0));
        assertEquals("Bob 12.5", tags.get(0).getUserName() + " " + tags.get(0).getXcoord());

        // Comments: 1200 on a post, read in pages of 500 that move on.
        post("1001_9", FacebookPhone.ME, "long thread", now - 100000);
        for (int i = 0; i < 1200; i++) {
            graph.put(new JSONObject().put("id", "c" + i).put("message", "m" + i).put("created_time", GraphServer.stamp(now - 90000 + i)));
            graph.link("1001_9", "comments", "c" + i);
        }
        CommentParameters read = new CommentParameters();
        read.setId("1001_9");
        // totalCount 1200 with offset 0 asks for every comment. Collecting the ids into a set
        // shows that 1200 distinct comments came back, so a page that repeated instead of
        // advancing would fail the count.
        read.setTotalCount(1200);
        read.setOffset(0);
        HashSet<String> seen = new HashSet<String>();
        for (SNSComment c : fb.getStreamComments(read)) seen.add(c.getCommentId());
        assertEquals(1200, seen.size());

        CommentParameters add = new CommentParameters();
        add.setObjectId("ph1");
        add.setMessage("Nice");
        assertTrue(fb.addPhotoComments(add));
        // The same parameters are reused to read ph1's comments. With totalCount -1, the new
        // comment is expected first, authored by the signed-in user.
        add.setTotalCount(-1);
        add.setOffset(0);
        List<SNSComment> onPhoto = fb.getPhotoComments(add);
        assertEquals("Nice Ann", onPhoto.get(0).getCommentMessage() + " " + onPhoto.get(0).getCommentFrom().getUserName());

        assertTrue(fb.likeStream(new LikeParameters("1001_9", 0, true)));
        assertTrue(fb.likeMedia(new LikeParameters("v1", 12, true)));
        // Type 49 with the post id lists who liked the post, and the like just added is the first
        // entry.
        assertEquals("Ann", fb.getUserList(new UserParameters(49, "1001_9", -1, 10, 0)).get(0).getUserName());
        assertTrue(fb.likePhotos(new LikeParameters("ph1", 6, true)));
        // Like then unlike on ph1 must leave its likes edge empty, not just mark the like as
        // removed.
        assertTrue(fb.likePhotos(new LikeParameters("ph1", 6, false)));
        assertTrue(graph.edge("ph1", "likes").isEmpty());

        String album = fb.createAlbum(new AlbumParameters("Summer", "beach days"));
        assertEquals("beach days", graph.get(album).getString("description"));

        // Writes a real 4 by 3 PNG into the app's files directory so the uploads read an actual
        // file. The same file is later sent as the video upload's content.
        File picture = new File(app.getFilesDir(), "p.png");
        android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        PostParameters pic = message("sunset", "me");
        pic.setLocalPictureUrl(picture.getPath());
        String picturePost = fb.postPicture(pic);
        // A picture post is stored with type photo and an object_id, and the photo behind that id
        // must carry the message as its name.
        assertEquals("photo", graph.get(picturePost).getString("type"));
        assertEquals("sunset", fb.getPhoto(new PhotoParameters(graph.get(picturePost).getString("object_id"), 6, 0, 0)).getName());

        String video = fb.uploadVideo(new VideoParameters("Clip", "at the lake", picture.getPath()));
        assertEquals("at the lake", graph.get(video).getString("description"));
    }

    @Test
    public void notificationsEventsAndPlaces() throws Exception {
        graph.put(new JSONObject().put("id", "77").put("title", "Bob commented").put("unread", true)
                .put("from", new JSONObject().put("id", "1002").put("name", "Bob")).put("updated_time", GraphServer.stamp(now)));
        graph.link(FacebookPhone.ME, "notifications", "77");
        List<?> notes = (List<?>) fb.getNotifications().get("notification");
        SNSNotification note = (SNSNotification) notes.get(0);
        assertEquals("77 Bob", note.getNotificationId() + " " + note.getSender().getUserName());
        // mIsUnread is read by reflection. readNotification must turn it false in the next fetch.
        assertTrue((Boolean) ReflectionHelpers.getField(note, "mIsUnread"));
        assertTrue(fb.readNotification(new NotificationParameters("77", 0)));
        note = (SNSNotification) ((List<?>) fb.getNotifications().get("notification")).get(0);
        assertFalse((Boolean) ReflectionHelpers.getField(note, "mIsUnread"));

        // e1 is linked before e2, and the second entry of getEvents is expected to be e2's
        // declined status.
        for (String[] e : new String[][] {{"e1", "attending"}, {"e2", "declined"}}) {
            graph.put(new JSONObject().put("id", e[0]).put("name", "Party " + e[0]).put("rsvp_status", e[1])
                    .put("start_time", "1400000000").put("owner", new JSONObject().put("id", "1002").put("name", "Bob")));
            graph.link(FacebookPhone.ME, "events", e[0]);
        }
        List<SNSEvent> events = fb.getEvents();
        assertEquals(2, events.size());
        assertEquals(SNSEvent.RSVP_STATUS.DECLINED, events.get(1).getRsvpStatus());

        // pl1 lies about 0.0005 degrees from the query point on each axis, roughly 75 m, and its
        // category matches cafe. pl2 is over 1 degree away and its name does not match. With range
        // 1000, only pl1 is expected.
        graph.put(new JSONObject().put("id", "pl1").put("page_id", "pl1").put("name", "Lake Cafe").put("category", "Cafe")
                .put("location", new JSONObject().put("latitude", 25.0335).put("longitude", 121.5655))
                .put("restaurant_services", new JSONObject().put("reserve", "1").put("walkins", "0"))
                .put("budget_recs", new JSONArray().put(new JSONObject().put("value", "10")
                        .put("reach_interval", new JSONObject().put("lower", "5").put("upper", "9")))));
        graph.put(new JSONObject().put("id", "pl2").put("name", "Far Away").put("location",
                new JSONObject().put("latitude", 24.0).put("longitude", 120.0)));
        // PlaceParameters takes longitude before latitude, the same order as social00000027's
        // arguments.
        List<SNSPlace> near = fb.nearPlace(new PlaceParameters("cafe", 121.565, 25.033, 1000, 10));
        assertEquals(1, near.size());
        assertEquals("Lake Cafe", near.get(0).getName());

        String checkin = fb.checkin(new CheckinParameters("Coffee", "pl1", new String[] {"1002"}));
        // The check-in stores the place as an object with an id, and stores the one tagged friend
        // as the plain string 1002.
        assertEquals("pl1", graph.get(checkin).getJSONObject("place").getString("id"));
        assertEquals("1002", graph.get(checkin).getString("tags"));

        // Bob's check-in shows among the friends' check-in places, with the page's details.
        post("1002_5", "1002", "at the lake", now - 3000).put("place", new JSONObject().put("id", "pl1"));
        // The timestamp now - 60000 lets through the friend's post from now - 3000 that has a
        // place added. The result pairs the poster's uid with the full page, and the 1 and 0
        // strings in restaurant_services must become true and false.
        List<SNSCheckinPage> places = fb.getFreindsCheckinPlaceInfo(new CheckinParameters() {{ setTimestamp(now - 60000); }});
        assertEquals(1, places.size());
        assertEquals("1002 Lake Cafe", places.get(0).getUid() + " " + places.get(0).getPage().getName());
        assertTrue(places.get(0).getPage().getRestaurantServices().reserve);
        assertFalse(places.get(0).getPage().getRestaurantServices().walkins);
        assertEquals("5", places.get(0).getPage().getBudget().get(0).mReachInterval.lower);
    }

    @Test
    public void ownPostInTheFeedLeavesTheSignedInUserThroughTheService() throws Exception {
        SnmTestSupport.freshApp();
        // This picture URL is what the users table is expected to keep as the signed-in user's
        // avatar.
        graph.get(FacebookPhone.ME).put("picture", new JSONObject().put("data", new JSONObject().put("url", "http://127.0.0.1:9/ann.jpg")));
        post("1001_1", FacebookPhone.ME, "Hello from Ann", now - 2000);
        post("1002_1", "1002", "Bob here", now - 1000).getJSONObject("from").put("name", "Bob");
        graph.put(new JSONObject().put("id", "ph1").put("source", "http://127.0.0.1:9/ph1.jpg").put("album", new JSONObject().put("id", "a1"))
                .put("from", new JSONObject().put("id", FacebookPhone.ME)).put("created_time", GraphServer.stamp(now - 5000)));
        graph.put(new JSONObject().put("id", "a1").put("name", "Trip").put("count", 1)
                .put("from", new JSONObject().put("id", FacebookPhone.ME)).put("created_time", GraphServer.stamp(now - 9000)));
        graph.link(FacebookPhone.ME, "albums", "a1");
        graph.link("a1", "photos", "ph1");
        // The service is created only after the graph is filled. The news feed for source 1 then
        // lists the friend's newer post before the signed-in user's own post.
        SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();

        assertEquals("[Bob here, Hello from Ann]", SnmTestSupport.newsFeedTexts(service, 1).toString());
        // The signed-in user is expected in the users table with relation ME and an avatar; the
        // friend has relation FRIEND and no avatar row.
        assertEquals("[Ann ME http://127.0.0.1:9/ann.jpg, Bob FRIEND null]", users());
        SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
        ISocialNetworkManager manager = SnmTestSupport.bind(service, callbacks);
        // Each call through the bound manager must produce an update callback for source 1 with
        // its own code, 262, 264 and 266 in turn. The whole entry is compared, so the trailing 1
        // is checked too.
        manager.social00000006(1);
        assertEquals("update 1 262 1", callbacks.next("update 1 262"));
        manager.social00000033(1, "ACCOUNT_SINGLE", FacebookPhone.ME);
        assertEquals("update 1 264 1", callbacks.next("update 1 264"));
        manager.social00000035(1, "ACCOUNT_SINGLE", "a1", null);
        assertEquals("update 1 266 1", callbacks.next("update 1 266"));
        // After the three updates the table is unchanged, so the signed-in user's row is neither
        // dropped nor duplicated.
        assertEquals("[Ann ME http://127.0.0.1:9/ann.jpg, Bob FRIEND null]", users());
        // Logout for source 1 must send a logout callback and remove every source-1 row from the
        // users table.
        manager.social00000002(1, "ACCOUNT_SINGLE");
        assertEquals("logout 1 1", callbacks.next("logout 1"));
        assertEquals("[]", users());
    }

    /**
     * Returns source-1 users sorted by name as name, relation and avatar. The avatar comes from a
     * correlated subquery on the user_data row of type avator, and a user without that row shows
     * as null.
     */
    private String users() {
        Cursor cursor = app.getContentResolver().query(SocialNetworkContract.Users.CONTENT_URI,
                new String[] { "user_name", "relation", "(SELECT usd_data2 FROM user_data WHERE raw_user_id = users._id AND data_type = 'avator')" },
                "source = 1", null, "user_name");
        List<String> users = new ArrayList<String>();
        while (cursor.moveToNext()) users.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
        cursor.close();
        return users.toString();
    }

    @Test
    public void logoutClosesTheSessionAndTellsTheListeners() throws Exception {
        assertTrue(fb.isLogin(""));
        // localLogout must send FB_LOGOUT as the most recent broadcast, report logged out, and
        // clear the SDK's active session.
        fb.localLogout();
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.teltario.socialnetwork.action.FB_LOGOUT", sent.getAction());
        assertFalse(fb.isLogin(""));
        assertNull(com.facebook.Session.getActiveSession());

        // Removing the system account signs the engine out at its next check.
        Bundle token = new Bundle();
        // This token has no expires_in, and the session is still expected to be accepted.
        token.putString("access_token", "tok-2");
        assertTrue(FacebookApiWithGraphApi.createSessionTokenFromDialog(app, token));
        assertTrue(fb.isLogin(""));
        // logout removes the system account of type com.facebook.auth.login. Idling the main
        // looper lets posted work run before the account count is checked.
        fb.logout("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.facebook.auth.login").length);
        assertFalse(fb.isLogin(""));
        assertNull(com.facebook.Session.getActiveSession());
    }
}
