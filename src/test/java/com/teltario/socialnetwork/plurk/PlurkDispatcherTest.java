/*
 * Drives PlurkDispatcher against a local PlurkStubServer with three users: Ann is friends with Bo,
 * and Ann and Cy follow each other. setUp points the Plurk host property at the server, stores a
 * token granted for Ann, and clears the static instances of PlurkApi and PlurkDispatcher so the
 * dispatcher is rebuilt and reads that token. The tests cover reading, posting, the logout
 * broadcast going through SocialNetworkManagerService, and the contacts and calendar sync
 * adapters. Each expected list is joined into one string so that order and content are checked at
 * once.
 */
package com.teltario.socialnetwork.plurk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.server.snm.accountsync.SyncTestSupport;
import com.teltario.server.snm.accountsync.plurk.PlurkCalendarSyncService;
import com.teltario.server.snm.accountsync.plurk.PlurkContactsSyncService;

import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSNotification;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.NotificationParameters;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.parameters.UserParameters;
import com.teltario.socialnetwork.plurk.api.PlurkApi;
import com.teltario.socialnetwork.plurk.util.PlurkUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.teltario.stubs.PlurkStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** PlurkDispatcher as the service's engine 4 calls it, signed in with a stored token, against the Plurk stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlurkDispatcherTest {
    /**
     * Ids that the server gave the three users in setUp; the tests use them to build expected
     * strings.
     */
    private PlurkStubServer mServer;
    private PlurkDispatcher mDispatcher;
    private long mAnn, mBo, mCy;

    @Before
    public void setUp() throws Exception {
        mServer = new PlurkStubServer(PlurkUtils.getAppKey(), PlurkUtils.getAppSecret());
        // Must be set before the singletons are rebuilt below, so the API talks to the stub server
        // and not the real host.
        System.setProperty("host.www.plurk.com", mServer.base());
        mAnn = mServer.addUser("ann", "Ann", "Oslo", new Date(642816000000L));
        mBo = mServer.addUser("bo", "Bo", null, null);
        mCy = mServer.addUser("cy", null, null, null);
        mServer.befriend(mAnn, mBo);
        mServer.follow(mAnn, mCy);
        mServer.follow(mCy, mAnn);
        Application app = RuntimeEnvironment.getApplication();
        // The grant returns the token first and the secret second, and both are stored under the
        // Plurk account type.
        String[] token = mServer.grant(mAnn);
        SharedPrefUtils.AUTH_DATA.storeAuthData(app, "com.teltario.zenui.account.plurk", token[0], token[1], "", "", "");
        // The singletons outlive a single test, so without this reset a dispatcher built in an
        // earlier test, holding that test's token and host, would be reused.
        for (Class<?> c : new Class<?>[] {PlurkApi.class, PlurkDispatcher.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        mDispatcher = PlurkDispatcher.getInstance(app);
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Cleared so the host setting does not carry into other test classes.
        System.clearProperty("host.www.plurk.com");
    }

    @Test
    public void readsProfileStreamsPeopleAndNotifications() throws Exception {
        long bos = mServer.plurk(mBo, "Hi from Bo");
        long cys = mServer.plurk(mCy, "Cy here");
        long mine = mServer.plurk(mAnn, "Mine");
        assertTrue(mDispatcher.isLogin("ACCOUNT_SINGLE"));

        SNSUser me = mDispatcher.getMyProfile("ACCOUNT_SINGLE");
        // Ann was added with a display name, a location and a birthday, and all three must come
        // through the profile along with the source and relation values.
        assertEquals(mAnn + " Ann Wed, 16 May 1990 00:00:00 GMT Oslo 2 2", me.getUserId() + " " + me.getUserName() + " "
                + me.getUserBirthday() + " " + me.getUserCurrentLocation().getName() + " " + me.getUserSource()
                + " " + me.getMyRelation());

        // Type 33 lists all three plurks, newest first. Cy was added without a display name, so
        // the poster name falls back to the nick "cy".
        assertEquals("[" + mine + " Ann, " + cys + " cy, " + bos + " Bo]", posts(33, null).toString());
        // Type 42 yields only Bo's plurk, the one from Ann's friend, and Cy's plurk is left out.
        assertEquals("[" + bos + " Bo]", posts(42, null).toString());
        assertEquals("[" + cys + " cy]", posts(34, String.valueOf(mCy)).toString());
        assertTrue(mDispatcher.likeStream(new LikeParameters(String.valueOf(bos), 0, true)));
        // After the like above, type 39 yields just Bo's plurk.
        assertEquals("[" + bos + " Bo]", posts(39, null).toString());

        // Others' plurks are unread until marked.
        List<?> unread = (List<?>) mDispatcher.getNotifications().get("notification");
        // Two unread items: Bo's and Cy's plurks. Ann's own plurk is not counted. Cy's plurk is
        // newer, so it comes first.
        assertEquals(2, unread.size());
        assertEquals("cy", ((SNSNotification) unread.get(0)).getSender().getUserName());
        assertTrue(mDispatcher.readNotification(new NotificationParameters(String.valueOf(cys), 0)));
        // Marking Cy's plurk read leaves only Bo's.
        assertEquals(1, ((List<?>) mDispatcher.getNotifications().get("notification")).size());

        mServer.respond(mBo, mine, "first");
        mServer.respond(mCy, mine, "second");
        CommentParameters reply = new CommentParameters();
        reply.setId(String.valueOf(mine));
        reply.setMessage("third");
        assertTrue(mDispatcher.addStreamComments(reply));
        // With three responses on the plurk (first, second, third), an offset of 1 and a count of
        // 1 skip "first" and return Cy's "second".
        reply.setTotalCount(1);
        reply.setOffset(1);
        List<SNSComment> comments = mDispatcher.getStreamComments(reply);
        assertEquals(1, comments.size());
        assertEquals("second cy", comments.get(0).getCommentMessage() + " " + comments.get(0).getCommentFrom().getUserName());

        // Only Bo is a friend; Cy is linked to Ann only through following.
        assertEquals("Bo", mDispatcher.getFriendList().get(0).getUserName());
        List<SNSUser> followingAndFans = mDispatcher.getUserList(new UserParameters(53, "", 0, 0, 0));
        // Type 53 returns two users, with Cy second.
        assertEquals(2, followingAndFans.size());
        assertEquals(String.valueOf(mCy), followingAndFans.get(1).getUserId());
    }

    @Test
    public void postsPicturesAndActsOnPlurks() throws Exception {
        PostParameters post = new PostParameters();
        post.setMessage("Hello");
        // The returned id is the new plurk's id, and it is compared against the stream listing
        // below.
        String id = mDispatcher.post(post);
        File picture = File.createTempFile("plurk", ".jpg");
        // Three bytes are enough because only the upload path is exercised, not the image content.
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[] {1, 2, 3});
        out.close();
        post.setLocalPictureUrl(picture.getPath());
        String withPicture = mDispatcher.postPicture(post);
        // Ann's own stream under type 41 lists the picture plurk first because it is newer.
        assertEquals("[" + withPicture + " Ann, " + id + " Ann]", posts(41, String.valueOf(mAnn)).toString());

        long bos = mServer.plurk(mBo, "Bo's");
        StreamParameters params = new StreamParameters();
        params.setId(String.valueOf(bos));
        params.setMute(true);
        assertTrue(mDispatcher.muteStream(params));
        params.setReplurk(true);
        // The same parameters, now with replurk set, replurk Bo's plurk, which Ann does not own.
        assertTrue(mDispatcher.replurk(params));
        // An own plurk cannot be replurked; an unknown plurk cannot be liked.
        params.setId(id);
        assertFalse(mDispatcher.replurk(params));
        assertFalse(mDispatcher.likeStream(new LikeParameters("999", 0, true)));
    }

    @Test
    public void plurksLogoutBroadcastEndsTheSessionThroughTheService() throws Exception {
        Application app = SnmTestSupport.freshApp();
        app.sendBroadcast(new Intent("com.plurk.android.event.logout"));
        // Runs the queued broadcast delivery so the receiver has started the service before the
        // check below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("[PLURK_LOGOUT]", String.valueOf(started.getParcelableArrayListExtra(
                "com.teltario.server.snm.KEY_OPERATIONS")));
        // The captured start intent is replayed into a real service instance, so the logout runs
        // through the service's command handling.
        Robolectric.buildService(SocialNetworkManagerService.class, started).create().startCommand(0, 1);
        assertFalse(mDispatcher.isLogin(""));
    }

    @Test
    public void contactsSyncStoresTheProfileWithItsLocationAndTheFriends() throws Exception {
        Account account = signedInAccount(ContactsContract.AUTHORITY);
        // A null from the sync helper would mean the sync did not complete.
        assertNotNull(SyncTestSupport.sync(PlurkContactsSyncService.class, account, ContactsContract.AUTHORITY));

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The profile table holds exactly one raw contact for the account, keyed by Ann's id.
        assertEquals("[" + mAnn + "]", SyncTestSupport.rows(resolver.query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                new String[] { "sourceid" }, "account_type = ?", new String[] { account.type }, null)).toString());
        // Only Bo is stored as a contact. Cy, who is followed but not a friend, is not.
        assertEquals("[" + mBo + "]", SyncTestSupport.rows(resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { "sourceid" }, "account_type = ?", new String[] { account.type }, null)).toString());
    }

    @Test
    public void secondCalendarSyncHoldsTheFriendsBirthdays() throws Exception {
        // 1990-03-05 12:00 GMT
        long dee = mServer.addUser("dee", "Dee", null, new Date(636638400000L));
        mServer.befriend(mAnn, dee);
        Account account = signedInAccount(CalendarContract.AUTHORITY);
        // The first sync makes the account's calendar, the second reads the friends.
        for (int run = 0; run < 2; run++) {
            assertNotNull(SyncTestSupport.sync(PlurkCalendarSyncService.class, account, CalendarContract.AUTHORITY));
        }
        // 1990-03-05 00:00 UTC
        assertEquals("[" + dee + "@birthday Dee's birthday 636595200000 FREQ=YEARLY]",
                SyncTestSupport.rows(RuntimeEnvironment.getApplication().getContentResolver().query(
                        CalendarContract.Events.CONTENT_URI, new String[] { "_sync_id", "title", "dtstart", "rrule" },
                        "account_name = ?", new String[] { account.name }, null)).toString());
    }

    /**
     * The phone's provider for authority, the service bound as the sync adapters bind it, Ann's
     * profile asked for through it first, as after the sign-in, and her account syncable.
     */
    private Account signedInAccount(String authority) throws Exception {
        // Builds the phone's provider for the given authority, stores Ann's profile through the
        // service's helper for engine 4, and marks an account named "ann" as syncable.
        Application app = SnmTestSupport.freshApp();
        Robolectric.setupContentProvider(SyncTestSupport.PhoneTables.class, authority);
        SyncTestSupport.profileStored(app, 4);
        Account account = new Account("ann", "com.teltario.zenui.account.plurk");
        // Marks the account syncable for this authority with 1.
        ContentResolver.setIsSyncable(account, authority, 1);
        return account;
    }

    @Test
    public void theServiceStoresTheFeedWithItsTexts() throws Exception {
        mServer.plurk(mAnn, "Hi from Ann");
        mServer.plurk(mBo, "Bo's own");
        // A second grant is stored into the application that freshApp returns, which the service
        // below is built in.
        String[] token = mServer.grant(mAnn);
        SharedPrefUtils.AUTH_DATA.storeAuthData(SnmTestSupport.freshApp(), "com.teltario.zenui.account.plurk", token[0],
                token[1], "", "", "");
        // The service's stored feed holds both texts, newest first.
        assertEquals("[Bo's own, Hi from Ann]", SnmTestSupport.newsFeedTexts(
                Robolectric.buildService(SocialNetworkManagerService.class).create().get(), 4).toString());
    }

    /**
     * Fetches one page of the given stream type and maps each post to "id name" so a whole listing
     * compares as one string.
     */
    private List<String> posts(int type, String id) throws Exception {
        StreamParameters params = new StreamParameters(type, id, 0, -1, -1, 0, -1);
        List<String> list = new ArrayList<String>();
        for (Object o : (List<?>) mDispatcher.getStream(params).get("post")) {
            list.add(((SNSPost) o).getPostId() + " " + ((SNSPost) o).getPosterName());
        }
        return list;
    }
}
