/*
 * Runs TencentWeiboDispatcher against a local TencentWeiboServer with two users, where o1 (Ann)
 * follows o2 (Bo). setUp grants "tok" for o1, adds an account whose user data carries that token
 * and "o1" as secret, and clears both singletons so the dispatcher reads that account. The tests
 * check profile and stream parsing, reposts, the feed stored by SocialNetworkManagerService,
 * paging by end time, the token-expired error, logout, and private message timelines.
 */
package com.teltario.socialnetwork.tencentweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Bundle;

import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSPrivateMessage;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.tencentweibo.api.TencentWeiboApi;
import com.teltario.socialnetwork.tencentweibo.data.TWPost;
import com.teltario.socialnetwork.tencentweibo.data.TWUser;
import com.teltario.stubs.TencentWeiboServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/** TencentWeiboDispatcher as the service's engine 64, against the Tencent Weibo stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TencentWeiboDispatcherTest {
    private static final String TYPE = "com.teltario.zenui.account.tencentweibo";
    private TencentWeiboServer mServer;
    private Application mApp;
    private TencentWeiboDispatcher mEngine;

    @Before
    public void setUp() throws Exception {
        mServer = new TencentWeiboServer();
        // Points the API hosts at the local server before any singleton is built.
        mServer.setHostProperties();
        mServer.addUser("o1", "Ann", "Shenzhen");
        mServer.addUser("o2", "Bo", "");
        mServer.follow("o1", "o2");
        mServer.grant("tok", "o1");
        mApp = SnmTestSupport.freshApp();
        Bundle data = new Bundle();
        data.putString("com.teltario.socialnetwork.data.ACCESS_TOKEN", "tok");
        data.putString("com.teltario.socialnetwork.data.TOKEN_SECRET", "o1");
        // The token and secret go into the account's user data under these keys, and must match
        // the server's grant for the dispatcher to count as signed in.
        AccountManager.get(mApp).addAccountExplicitly(new Account("Ann", TYPE), null, data);
        for (Class<?> c : new Class<?>[] {TencentWeiboApi.class, TencentWeiboDispatcher.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        mEngine = TencentWeiboDispatcher.getInstance(mApp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void profileAndStreamsAreParsedFromTheServer() throws Exception {
        assertTrue(mEngine.isLogin("ACCOUNT_SINGLE"));
        TWUser me = (TWUser) mEngine.getMyProfile("ACCOUNT_SINGLE");
        // The profile line joins id, name, location, idol count (1, since Ann follows Bo), source
        // and birthday.
        assertEquals("o1 Ann Shenzhen 1 8 1990-5-4", me.getUserId() + " " + me.getUserName() + " "
                + me.getUserCurrentLocation().getName() + " " + me.getIdolCount() + " " + me.getUserSource() + " "
                + me.getUserBirthday());

        String first = mServer.post("o2", "Morning", null);
        String repost = mServer.post("o1", "Look http://t.cn/x1", first);
        // The home stream after Bo's post and Ann's repost of it.
        List<SNSPost> home = posts(33, "", 0);
        // A repost brings the post it forwards first.
        assertEquals(3, home.size());
        TWPost outer = (TWPost) home.get(1);
        // The repost keeps the id of the post it forwards, and the link in its text gives it the
        // type "link".
        assertEquals(repost + " " + first + " link Ann", outer.getPostId() + " " + outer.getRepostId() + " "
                + outer.getType() + " " + outer.getPosterName());
        // Type 41 with Bo's id returns only his one original post.
        assertEquals(1, posts(41, "o2", 0).size());
        // The link is set apart by spaces, as the post keeps it.
        assertEquals("[Look  http://t.cn/x1 , Morning]", SnmTestSupport.newsFeedTexts(
                Robolectric.buildService(SocialNetworkManagerService.class).create().get(), 64).toString());
        // Paging back by the end time leaves the newer post out.
        assertEquals(first, posts(33, "", home.get(1).getCreatedTime().getTime()).get(0).getPostId());

        // After tok is granted to o2 instead, the profile read is expected to fail with
        // TOKEN_EXPIRED.
        mServer.grant("tok", "o2");
        try {
            mEngine.getMyProfile("ACCOUNT_SINGLE");
            fail("no SNSException");
        } catch (SNSException e) {
            assertEquals(ERROR_CODE.TOKEN_EXPIRED, e.getCode());
        }
        mEngine.logout("");
        // Logging out clears the session, even though the token was already rejected.
        assertFalse(mEngine.isLogin(""));
    }

    @Test
    public void privateMessageTimelinesTellSenderAndReceiver() throws Exception {
        mServer.message("o2", "o1", "Hi Ann");
        mServer.message("o1", "o2", "Hi Bo");
        List<SNSPrivateMessage> home = mEngine.getPrivateMessagesHomeTimeline();
        assertEquals(2, home.size());
        // The newest message comes first and names both sides by display name.
        assertEquals("Hi Bo Ann>Bo", home.get(0).getMessage() + " " + home.get(0).getSender().getUserName() + ">"
                + home.get(0).getReceiver().getUserName());

        List<SNSPrivateMessage> withBo = mEngine.getPrivateMessagesUserTimeline("o2");
        assertEquals(2, withBo.size());
        // In the timeline with o2, the older message, the one Bo sent to Ann, comes second; sender
        // and receiver are checked by id.
        SNSPrivateMessage received = withBo.get(1);
        assertEquals("Hi Ann o2>o1", received.getMessage() + " " + received.getSender().getUserId() + ">"
                + received.getReceiver().getUserId());
        assertTrue(received.getCreatedTime() > 0);
    }

    @SuppressWarnings("unchecked")
    private List<SNSPost> posts(int type, String id, long endTime) throws SNSException {
        // Fetches up to 20 posts of the given type and id, limited by endTime, and returns the
        // "post" entry of the result.
        return (List<SNSPost>) mEngine.getStream(new StreamParameters(type, id, 0, 0, endTime, 0, 20)).get("post");
    }
}
