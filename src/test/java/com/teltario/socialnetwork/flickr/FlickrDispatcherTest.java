/*
 * Exercises FlickrDispatcher against a local FlickrServer, which setUp seeds with two users, a
 * contact, a photoset holding one photo, and a comment on that photo. setUp also points the client
 * at the server through host properties and clears the static instance fields of FlickrApi and
 * FlickrDispatcher, so each test builds them with its own application. Sign-in always goes through
 * approve: it opens FlickrLoginActivity, fetches the page the WebView loaded without following
 * redirects, and hands the 302 Location to the screen's WebViewClient. Tests then call the
 * dispatcher directly, or through a bound SocialNetworkManagerService, and check results, server
 * state and rows stored in the provider.
 */
package com.teltario.socialnetwork.flickr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.socialnetwork.ISocialNetworkManager;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.flickr.api.FlickrApi;
import com.teltario.socialnetwork.flickr.ui.FlickrLoginActivity;
import com.teltario.socialnetwork.oauth.OAuth1LoginActivity;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.stubs.FlickrServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Flickr as the service uses it: the OAuth web login on FlickrLoginActivity, then profile,
 * contacts, photosets, photos, comments and an upload against the Flickr stand-in, and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class FlickrDispatcherTest {
    /**
     * Login callbacks in arrival order, for example "success 6 1@N01".
     */
    private final List<String> mResults = new ArrayList<String>();
    private FlickrServer mServer;
    private Application mApp;
    /**
     * Ids that the server hands out for the seeded photoset and photo; tests use them instead of
     * fixed values.
     */
    private String mSet;
    private String mPhoto;

    @Before
    public void setUp() throws Exception {
        mServer = new FlickrServer("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_API_SECRET");
        // Published before any client is built, because the singletons cleared below are created
        // later, on first use.
        mServer.setHostProperties();
        mServer.addUser(1, "ann", "Ann Lee", "Paris, France");
        mServer.addUser(2, "bob", "Bob Roe", null);
        mServer.addContact(1, 2, true, false);
        mSet = mServer.addPhotoset(1, "Trip", "Holiday");
        mPhoto = mServer.addPhoto(1, mSet, "Beach", "image/jpeg", new byte[] {1, 2, 3});
        mServer.addComment(mPhoto, 2, "Nice");
        // Sign-in requests are granted as user 1, whose id the success callback reports as 1@N01.
        mServer.setSignInUser(1);
        mApp = RuntimeEnvironment.getApplication();
        // Clears each singleton by its field name, so a renamed field makes getDeclaredField throw
        // and every test fail here.
        for (Class<?> c : new Class<?>[] {FlickrApi.class, FlickrDispatcher.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void signInThenProfileContactsAlbumsPhotosCommentsAndLogout() throws Exception {
        FlickrDispatcher flickr = FlickrDispatcher.getInstance(mApp);
        signIn(flickr);
        // One success callback with source 6 and the id of the sign-in user.
        assertEquals("[success 6 1@N01]", mResults.toString());
        assertTrue(flickr.isLogin(""));

        SNSUser me = flickr.getMyProfile("");
        assertEquals("ann", me.getUserName());
        // The stored location "Paris, France" yields only its city part here.
        assertEquals("Paris", me.getUserCurrentLocation().getCity());
        List<SNSUser> friends = flickr.getFriendList();
        assertEquals(1, friends.size());
        assertEquals("2@N01", friends.get(0).getUserId());

        List<? extends SNSAlbum> albums = flickr.getAlbums(new PhotoParameters("1@N01", 8, 0, 0));
        // Two albums: the seeded photoset first, then a photostream entry whose id is
        // myPhotostream_ followed by the user id.
        assertEquals(2, albums.size());
        assertEquals("Trip", albums.get(0).getAlbumName());
        assertEquals(1, albums.get(0).getAlbumPhotoCount());
        assertEquals("myPhotostream_1@N01", albums.get(1).getAlbumId());

        List<SNSMedia> photos = flickr.getPhotos(new PhotoParameters(mSet, 1, 0, 0));
        assertEquals(1, photos.size());
        assertEquals("Beach", photos.get(0).getName());
        assertEquals(mPhoto, photos.get(0).getMediaId());

        CommentParameters comment = new CommentParameters();
        comment.setId(mPhoto);
        List<SNSComment> comments = flickr.getPhotoComments(comment);
        assertEquals("Nice", comments.get(0).getCommentMessage());
        assertEquals("bob", comments.get(0).getCommentFrom().getUserName());
        comment.setMessage("Thanks");
        assertTrue(flickr.addPhotoComments(comment));
        // The server's comment list for the photo now holds the seeded comment followed by the new
        // one.
        assertEquals("[Nice, Thanks]", mServer.comments(mPhoto).toString());

        File picture = File.createTempFile("sunset", ".jpg");
        // A real temporary file with three bytes, so the upload has content to send from a local
        // path.
        Files.write(picture.toPath(), new byte[] {7, 8, 9});
        PostParameters post = new PostParameters();
        post.setMessage("Sunset");
        post.setLocalPictureUrl(picture.getPath());
        String uploaded = flickr.postPicture(post);
        // postPicture returns the new photo's id; reading the photo back shows that the post
        // message became its name.
        assertEquals("Sunset", flickr.getPhoto(new PhotoParameters(uploaded, 6, 0, 0)).getName());

        flickr.logout("");
        // After logout, isLogin reports false for the same empty account name.
        assertFalse(flickr.isLogin(""));
    }

    @Test(expected = SNSException.class)
    public void aRevokedTokenIsReportedAsAnError() throws Exception {
        FlickrDispatcher flickr = FlickrDispatcher.getInstance(mApp);
        signIn(flickr);
        // The new server has none of the earlier state, including the token from sign-in, so the
        // next call must throw SNSException instead of returning a list.
        mServer.stop();
        mServer = new FlickrServer("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_API_SECRET");
        mServer.setHostProperties();
        flickr.getFriendList();
    }

    @Test
    public void throughTheServiceAPhotosCommentsAreStoredUnderThatPhoto() throws Exception {
        // Resets the application state the service keeps before the service is built.
        SnmTestSupport.freshApp();
        SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
        ISocialNetworkManager manager = SnmTestSupport.bind(
                Robolectric.buildService(SocialNetworkManagerService.class).create().get(), callbacks);
        // Asks the service to sign in source 2; the service opens FlickrLoginActivity, which
        // approve then completes.
        manager.social00000001(2, "ACCOUNT_SINGLE");
        approve(SnmTestSupport.startedScreen(mApp, FlickrLoginActivity.class));
        // next waits for the first callback that starts with the given prefix and returns it
        // whole.
        assertEquals("login 2 1", callbacks.next("login"));

        manager.social00000031(2, "ACCOUNT_SINGLE", mPhoto, null);
        assertEquals("update 2 274 1", callbacks.next("update 2 274"));
        // Only rows for source 2 are read, so comments from other sources do not count.
        Cursor cursor = mApp.getContentResolver().query(SocialNetworkContract.Comments.CONTENT_URI,
                new String[] {"message", "parent_object_type", "parent_object_id"}, "source = 2", null, null);
        assertTrue(cursor.moveToFirst());
        // The seeded comment is stored with parent type PHOTO and the photo's id, joined here into
        // one string to compare.
        assertEquals("Nice PHOTO " + mPhoto, cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
        cursor.close();
    }

    /** Opens the login screen as login() asks, lets the stand-in grant the request token, hands the redirect on. */
    private void signIn(FlickrDispatcher flickr) throws Exception {
        flickr.login("", new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String id) {
                mResults.add("success " + source + " " + id);
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                mResults.add("fail " + source + " " + errorCode);
            }
        });
        // The login screen started by login() is recorded rather than run, so it is built and
        // driven here.
        approve(shadowOf(mApp).getNextStartedActivity());
    }

    private void approve(Intent intent) throws Exception {
        // setup() starts the login screen, which loads the authorization page in its WebView.
        final ActivityController<FlickrLoginActivity> login = Robolectric.buildActivity(FlickrLoginActivity.class, intent).setup();
        // mWebView is private to OAuth1LoginActivity, so it is read through reflection; renaming
        // it breaks every sign-in here.
        Field field = OAuth1LoginActivity.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        final WebView web = (WebView) field.get(login.get());
        // Waits until the screen has asked its WebView to load its first URL, which happens off
        // the main thread.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be handed on by hand,
        // as a WebView would when it navigates.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        // The screen finishes only after it has handled the redirect, so waiting here keeps
        // teardown from racing that work.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.get().isFinishing();
            }
        });
        login.pause().stop().destroy();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // A 10 second deadline; each round sleeps 20 ms and idles the main looper, so about 500
        // rounds at most before the assert fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
