package com.teltario.socialnetwork.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.server.snm.accountsync.SyncTestSupport;
import com.teltario.server.snm.accountsync.sinaweibo.SinaContactsSyncService;
import com.teltario.socialnetwork.ISocialNetworkManager;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.weibo.api.SinaWeiboApi;
import com.teltario.socialnetwork.weibo.data.WbPost;
import com.teltario.socialnetwork.weibo.data.WbUser;
import com.teltario.stubs.WeiboServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** SinaWeiboDispatcher as the service's engine 32, against the Weibo stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SinaWeiboDispatcherTest {
    /**
     * Account type under which the account is added and by which the contacts queries filter rows.
     */
    private static final String TYPE = "com.teltario.zenui.account.sinaweibo";
    private WeiboServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new WeiboServer();
        // Sets the system property host.api.weibo.com to this server's base address before any
        // engine exists in a test.
        mServer.setHostProperties();
        mServer.addUser("1", "Ann", "Hangzhou");
        mServer.addUser("2", "Bo", "");
        // Bo's posts now count toward Ann's home timeline, and Bo is the only entry in Ann's
        // friend list.
        mServer.follow("1", "2");
        // The account's access_token below must equal this token, or every API call is answered
        // with error 21332.
        mServer.grant("tok", "1");
        mApp = SnmTestSupport.freshApp();
        Bundle data = new Bundle();
        data.putString("access_token", "tok");
        data.putString("com.teltario.socialnetwork.data.USER_ID", "1");
        data.putString("com.teltario.socialnetwork.data.USER_NAME", "Ann");
        AccountManager.get(mApp).addAccountExplicitly(new Account("Ann", TYPE), null, data);
        // Both classes keep a static field named instance; setting it to null keeps an engine from
        // a previous test, bound to another server port and app, out of this one.
        for (Class<?> c : new Class<?>[] {SinaWeiboApi.class, SinaWeiboDispatcher.class}) {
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
    public void serviceRepliesToACommentThroughTheEngine() throws Exception {
        // The server numbers statuses and comments from one counter starting at 1000, so this
        // first post gets the id "1000".
        String postId = mServer.post("2", "Rain today");
        SinaWeiboDispatcher engine = SinaWeiboDispatcher.getInstance(mApp);
        CommentParameters comment = new CommentParameters();
        comment.setId(postId);
        comment.setMessage("Take an umbrella");
        // Adding with the post id creates the comment on the server, and reading comments for that
        // id returns it at index 0, which gives the id the reply below targets.
        assertTrue(engine.addStreamComments(comment));
        String commentId = engine.getStreamComments(comment).get(0).getCommentId();

        SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
        ISocialNetworkManager manager = ISocialNetworkManager.Stub.asInterface(service.onBind(new Intent()));
        SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
        // Registers the callbacks object before any call whose events are later read with
        // callbacks.next.
        manager.social00000060(callbacks);
        // the client replies to a comment it has read: the stored comment names its post
        assertEquals("[Rain today]", SnmTestSupport.newsFeedTexts(service, 32).toString());
        // callbacks.next returns the next event starting with the given prefix, and the full event
        // must end in 1.
        manager.social00000030(32, postId, null);
        assertEquals("update 32 273 1", callbacks.next("update 32 273"));
        // Replies to the comment fetched above, not to the post; only the comment id is passed, so
        // the post must be known from the stored comment.
        manager.social00000019(32, commentId, "And boots");
        assertNotNull(callbacks.next("comment 32 1793 1"));

        List<SNSComment> comments = engine.getStreamComments(comment);
        // The reply is listed after the original comment because the server returns comments in
        // the order they were created.
        assertEquals(2, comments.size());
        assertEquals("And boots", comments.get(1).getCommentMessage());
        // The reply's author is Ann because the account's token belongs to user 1.
        assertEquals("Ann", comments.get(1).getCommentFrom().getUserName());
        assertEquals(postId, comments.get(1).getSourceId());

        // The feed's texts are stored, and each post's comments stay with their post.
        String sun = mServer.post("1", "Sun here");
        comment.setId(sun);
        comment.setMessage("Lucky you");
        assertTrue(engine.addStreamComments(comment));
        assertEquals("[Rain today, Sun here]", SnmTestSupport.newsFeedTexts(service, 32).toString());
        // Each post is fetched through the service so that its comments are written to the
        // Comments table under that post's id.
        for (String post : new String[] { postId, sun }) {
            manager.social00000030(32, post, null);
            assertEquals("update 32 273 1", callbacks.next("update 32 273"));
        }
        // storedComments sorts by _id, so the order here is the insertion order.
        assertEquals("[Take an umbrella, And boots]", storedComments(postId).toString());
        assertEquals("[Lucky you]", storedComments(sun).toString());
    }

    private List<String> storedComments(String postId) {
        // Selects only the message column of Comments rows whose parent_object_id is the given
        // post; no match gives an empty list.
        Cursor cursor = mApp.getContentResolver().query(SocialNetworkContract.Comments.CONTENT_URI,
                new String[] { "message" }, "parent_object_id = ?", new String[] { postId }, "_id");
        List<String> messages = new ArrayList<String>();
        while (cursor.moveToNext()) {
            messages.add(cursor.getString(0));
        }
        cursor.close();
        return messages;
    }

    @Test
    public void profileStreamsPostsFriendsAndAnExpiredToken() throws Exception {
        SinaWeiboDispatcher engine = SinaWeiboDispatcher.getInstance(mApp);
        assertTrue(engine.isLogin("ACCOUNT_SINGLE"));
        WbUser me = (WbUser) engine.getMyProfile("ACCOUNT_SINGLE");
        // The server stores Ann's gender as "f", and the profile is expected to report it as 1.
        assertEquals("1 Ann Hangzhou 1", me.getUserId() + " " + me.getUserName() + " "
                + me.getUserCurrentLocation().getName() + " " + me.getGender());

        // The t.cn URL in the text is expected to make the post a link post whose postLink is that
        // URL.
        String bo = mServer.post("2", "Hello from Bo http://t.cn/abc");
        PostParameters post = new PostParameters();
        post.setMessage("Hello from Ann");
        String mine = engine.post(post);
        // Stream type 33 with no id returns Ann's home timeline newest first, so Ann's own post,
        // made after Bo's, comes first.
        List<SNSPost> home = posts(engine, 33, "");
        assertEquals(2, home.size());
        assertEquals(mine, home.get(0).getPostId());
        WbPost fromBo = (WbPost) home.get(1);
        assertEquals(bo + " Bo link http://t.cn/abc", fromBo.getPostId() + " " + fromBo.getPosterName() + " "
                + fromBo.getType() + " " + fromBo.getPostLink());
        // Stream type 41 with id "2" asks for Bo's posts only, and Bo has posted just once.
        assertEquals(1, posts(engine, 41, "2").size());
        assertEquals("Bo", engine.getFriendList().get(0).getUserName());

        // After revoking, the server answers with HTTP 401 and error_code 21332, which the engine
        // must report as TOKEN_EXPIRED.
        mServer.revoke("tok");
        try {
            engine.getMyProfile("ACCOUNT_SINGLE");
            fail("no SNSException");
        } catch (SNSException e) {
            assertEquals(ERROR_CODE.TOKEN_EXPIRED, e.getCode());
        }

        // After logout, isLogin must be false even though the account was added in setUp.
        engine.logout("");
        assertFalse(engine.isLogin(""));
    }

    @Test
    public void contactsSyncStoresTheProfileWithItsLocationAndTheFriends() throws Exception {
        // Registers the PhoneTables provider under the contacts authority so the sync writes into
        // tables the queries below can read.
        Robolectric.setupContentProvider(SyncTestSupport.PhoneTables.class, ContactsContract.AUTHORITY);
        SyncTestSupport.profileStored(mApp, 32);
        Account account = new Account("Ann", TYPE);
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        // The account must be syncable for the contacts authority, or the sync would not run
        // against it.
        assertNotNull(SyncTestSupport.sync(SinaContactsSyncService.class, account, ContactsContract.AUTHORITY));

        ContentResolver resolver = mApp.getContentResolver();
        // Ann's own uid 1 is expected only in the profile's raw contacts, and friend uid 2 only in
        // the ordinary raw contacts.
        assertEquals("[1]", SyncTestSupport.rows(resolver.query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                new String[] { "sourceid" }, "account_type = ?", new String[] { TYPE }, null)).toString());
        assertEquals("[2]", SyncTestSupport.rows(resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { "sourceid" }, "account_type = ?", new String[] { TYPE }, null)).toString());
    }

    @SuppressWarnings("unchecked")
    private static List<SNSPost> posts(SinaWeiboDispatcher engine, int type, String id) throws SNSException {
        // The map returned by getStream holds the posts under the key "post"; 20 matches the
        // server's default page size.
        return (List<SNSPost>) engine.getStream(new StreamParameters(type, id, 0, 0, 0, 0, 20)).get("post");
    }
}
