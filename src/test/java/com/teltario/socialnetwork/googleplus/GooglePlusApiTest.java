/*
 * Exercises GooglePlusApi against a local PicasaServer whose address goes out through a system
 * property. setUp clears the static fields of GooglePlusApi and AccountSet that hold their own
 * type, then registers a device Google account with a cached auth token that the server also
 * accepts for the user. Tests that sign in install a Play services package record first; the last
 * test shows that without it the login fails at once. Sign-in is completed by building the
 * GoogleLoginActivity that login or the service started. The service tests bind
 * SocialNetworkManagerService, register callbacks and read rows back from the content provider
 * through column.
 */
package com.teltario.socialnetwork.googleplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.socialnetwork.ISocialNetworkManager;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.googleplus.account.AccountSet;
import com.teltario.socialnetwork.googleplus.type.common.PicasaAlbum;
import com.teltario.socialnetwork.googleplus.type.common.PicasaUser;
import com.teltario.socialnetwork.googleplus.type.common.PicasaVideo;
import com.teltario.socialnetwork.googleplus.ui.GoogleLoginActivity;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.stubs.PicasaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Google as the service uses it: sign-in through GoogleLoginActivity with the device's Google
 * account, then profile, albums (with the merged "Photos from posts"), photos and videos and
 * comments against the Picasa stand-in, and log out; and the same through the bound
 * SocialNetworkManagerService, which fills the ids the engine reads.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlusApiTest {
    /**
     * Device account name; isLogin and the service calls also use it as the account key.
     */
    private static final String NAME = "ann@example.com";
    private final List<String> mResults = new ArrayList<String>();
    /**
     * The user id is the lowercased name's String hashCode read as an unsigned 32-bit number; for
     * example, a hash of -1 becomes 4294967295. The server is seeded with this same id.
     */
    private final String mUserId = String.valueOf(NAME.toLowerCase(Locale.US).hashCode() & 0xffffffffL);
    private PicasaServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] {GooglePlusApi.class, AccountSet.class}) {
            // Clears every static field whose type is its own class, whatever its name, so both
            // singletons are rebuilt with this test's application.
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Account account = new Account(NAME, "com.google");
        shadowOf(AccountManager.get(mApp)).addAccount(account);
        // Caches tok-ann for this token type; the server is given the same token for the user
        // below, so requests carrying it are accepted.
        AccountManager.get(mApp).setAuthToken(account, "oauth2:http://picasaweb.google.com/data/", "tok-ann");
        mServer = new PicasaServer();
        // Set before any client is built, so the code that reads this property is given the local
        // server's base address.
        System.setProperty("host.picasaweb.google.com", mServer.base());
        mServer.addUser(mUserId, "ann", "tok-ann");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void signInThenProfileAlbumsPhotosCommentsAndLogout() throws Exception {
        installPlayServices();
        String summer = mServer.addAlbum(mUserId, "Summer", "public", null);
        String photo = mServer.addPhoto(mUserId, summer, "Beach", "image/jpeg", new byte[] {1, 2, 3});
        // A video in the same album, which comes back as a PicasaVideo rather than a photo.
        mServer.addPhoto(mUserId, summer, "Waves", "video/mp4", new byte[] {4, 5});
        mServer.addComment(mUserId, summer, photo, mUserId, "Nice");
        // An album with type Buzz, which the listing shows first under the name "Photos from
        // posts".
        String posts = mServer.addAlbum(mUserId, "Post 1", "public", "Buzz");
        mServer.addPhoto(mUserId, posts, "Shared", "image/jpeg", new byte[] {6});
        GooglePlusApi google = GooglePlusApi.getInstance(mApp);

        signIn(google);
        assertEquals("[success 7 " + mUserId + "]", mResults.toString());
        assertTrue(google.isLogin(NAME));
        // isLogin answers true for both the account name and the numeric user id.
        assertTrue(google.isLogin(mUserId));

        PicasaUser me = (PicasaUser) google.getMyProfile(NAME);
        assertEquals("ann", me.getUserName());
        assertEquals(NAME, me.getPrimaryEmail());

        List<? extends SNSAlbum> albums = google.getAlbums(new PhotoParameters(NAME, mUserId, 8, 0, 0));
        assertEquals(2, albums.size());
        assertEquals("Photos from posts", albums.get(0).getAlbumName());
        assertEquals("Buzz", ((PicasaAlbum) albums.get(0)).getAlbumType());
        assertEquals("Summer", albums.get(1).getAlbumName());
        // The Summer album counts its photo and its video, so the count is 2.
        assertEquals(2, albums.get(1).getAlbumPhotoCount());

        PhotoParameters inSummer = new PhotoParameters(NAME, summer, 1, 0, 0);
        // The album's owner id is given through setId2 as well as the account name.
        inSummer.setId2(mUserId);
        List<SNSMedia> media = google.getPhotos(inSummer);
        assertEquals(2, media.size());
        assertEquals("Beach", media.get(0).getName());
        assertTrue(media.get(1) instanceof PicasaVideo);
        PhotoParameters inPosts = new PhotoParameters(NAME, albums.get(0).getAlbumId(), 1, 0, 0);
        inPosts.setId2(mUserId);
        // The posts album is opened by the id the listing returned for it, and holds the shared
        // photo.
        assertEquals("Shared", google.getPhotos(inPosts).get(0).getName());

        CommentParameters comment = new CommentParameters();
        comment.setAccountId(NAME);
        comment.setUserId(mUserId);
        comment.setAlbumId(summer);
        comment.setId(photo);
        comment.setIdType(6);
        comment.setMessage("Thanks");
        assertTrue(google.addPhotoComments(comment));
        List<SNSComment> comments = google.getPhotoComments(comment);
        // Comments come back in order: the seeded one, then the new one, whose author is the
        // signed-in user.
        assertEquals(2, comments.size());
        assertEquals("Nice", comments.get(0).getCommentMessage());
        assertEquals("Thanks", comments.get(1).getCommentMessage());
        assertEquals("ann", comments.get(1).getCommentFrom().getUserName());

        google.logout(NAME);
        // Logout ends the session under both keys, so isLogin is false for the name and for the
        // id.
        assertFalse(google.isLogin(NAME));
        assertFalse(google.isLogin(mUserId));
    }

    @Test
    public void throughTheServiceAnAlbumsPhotosAreStoredAndACommentIsReadAndAdded() throws Exception {
        installPlayServices();
        String summer = mServer.addAlbum(mUserId, "Summer", "public", null);
        String photo = mServer.addPhoto(mUserId, summer, "Beach", "image/jpeg", new byte[] {1, 2, 3});
        mServer.addComment(mUserId, summer, photo, mUserId, "Nice");
        SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
        ISocialNetworkManager manager = bindService(callbacks);
        // Asks the service to sign in source 128 for the named account; the service starts
        // GoogleLoginActivity.
        manager.social00000001(128, NAME);
        // The screen is built with the intent the service started, and idling the looper lets it
        // finish and report.
        Robolectric.buildActivity(GoogleLoginActivity.class, SnmTestSupport.startedScreen(mApp, GoogleLoginActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("login 128 1", callbacks.next("login"));

        manager.social00000033(128, NAME, mUserId);
        // Each update callback carries the source, a request code and a trailing 1; the test waits
        // on the source and code prefix.
        assertEquals("update 128 264 1", callbacks.next("update 128 264"));
        manager.social00000035(128, NAME, summer, null);
        assertEquals("update 128 266 1", callbacks.next("update 128 266"));
        // The album request stored exactly one media row for source 128: the seeded photo.
        assertEquals("[" + photo + "]", column(SocialNetworkContract.Media.CONTENT_URI, "media_id", "source = 128"));
        manager.social00000031(128, NAME, photo, null);
        assertEquals("update 128 274 1", callbacks.next("update 128 274"));
        assertEquals("[Nice]", column(SocialNetworkContract.Comments.CONTENT_URI, "message", "account = '" + NAME + "'"));
        // stored as Google's, under its photo
        assertEquals("[PHOTO " + photo + "]", column(SocialNetworkContract.Comments.CONTENT_URI,
                "parent_object_type || ' ' || parent_object_id", "source = 128"));
        manager.social00000020(128, NAME, photo, "Thanks");
        // Adding a comment is reported through the comment callback, not through an update.
        assertEquals("comment 128 1538 1", callbacks.next("comment"));
        manager.social00000002(128, NAME);
        assertEquals("logout 128 1", callbacks.next("logout"));
        // After logout no comment rows remain at all, since the query has no selection.
        assertEquals("[]", column(SocialNetworkContract.Comments.CONTENT_URI, "message", null));
    }

    @Test
    public void theSignInScreenOpenedWithoutANameReportsNoAccount() throws Exception {
        installPlayServices();
        SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
        bindService(callbacks).social00000001(128, NAME);
        // Takes the intent the service started, so that it is not left waiting in the
        // started-activity queue.
        SnmTestSupport.startedScreen(mApp, GoogleLoginActivity.class);
        // Opened as the start runner opens it, with no account name.
        Robolectric.buildActivity(GoogleLoginActivity.class).setup();
        assertEquals("login 128 57605", callbacks.next("login"));
    }

    @Test
    public void withoutPlayServicesSignInFailsAndNoScreenOpens() {
        // No Play services package is installed here, so login fails at once with this code and
        // starts no screen.
        GooglePlusApi.getInstance(mApp).login(NAME, listener());
        assertEquals("[fail 7 57603]", mResults.toString());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /** A fresh SocialNetworkManagerService, bound, with the callbacks registered. */
    private ISocialNetworkManager bindService(SnmTestSupport.Callbacks callbacks) throws Exception {
        SnmTestSupport.freshApp();
        SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
        // The binder from onBind is turned into the interface locally, so calls run in the test's
        // own process and thread.
        ISocialNetworkManager manager = ISocialNetworkManager.Stub.asInterface(service.onBind(new Intent()));
        // Callbacks are registered before any request, so no reply is missed.
        manager.social00000060(callbacks);
        return manager;
    }

    private String column(Uri uri, String column, String selection) {
        List<String> values = new ArrayList<String>();
        // A null selection returns every row; the values are joined as a list string such as
        // "[Nice]", or "[]" when there are none.
        Cursor cursor = mApp.getContentResolver().query(uri, new String[] {column}, selection, null, null);
        while (cursor.moveToNext()) values.add(cursor.getString(0));
        cursor.close();
        return values.toString();
    }

    private void signIn(GooglePlusApi google) {
        google.login(NAME, listener());
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        GoogleLoginActivity login = Robolectric.buildActivity(GoogleLoginActivity.class, intent).setup().get();
        // Idling the main looper runs the screen's posted work, after which it must be finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    private LoginListener listener() {
        // Each call returns a new listener, and every listener writes to the same mResults in
        // arrival order.
        return new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String id) {
                mResults.add("success " + source + " " + id);
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                mResults.add("fail " + source + " " + errorCode);
            }
        };
    }

    private void installPlayServices() {
        // Only a package record, enabled, with no signature or version, is enough for the sign-in
        // to go ahead in these tests.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(mApp.getPackageManager()).installPackage(gms);
    }
}
