/*
 * Tests the Twitter engine that SocialNetworkManagerService keeps under key 16, already signed in,
 * against TwitterStubServer. setUp creates three users, makes mAnn follow mBo and mCy follow mAnn,
 * grants mAnn a token and stores it with SharedPrefUtils. Only after that does
 * TwitterTestSupport.engine() start a fresh service, so the engine is created with the session
 * already in place. Each test calls SocialNetworkOperation methods and compares the results with
 * what the server holds. posts() wraps getStream with a stream type, an id and a count. tearDown
 * stops the server and clears the host properties.
 */
package com.teltario.socialnetwork.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.server.snm.receiver.AccountOperation;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.data.SNSNotification;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.parameters.UserParameters;
import com.teltario.socialnetwork.twitter.data.TwitterTweet;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.teltario.stubs.TwitterStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** TwitterDispatcher as the service's engine 16, signed in, against the Twitter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TwitterDispatcherTest {
    private TwitterStubServer mServer;
    private Application mApp;
    private SocialNetworkOperation mEngine;
    /**
     * User ids assigned by the server. They are passed to follow, tweet and grant, and, as
     * strings, used as stream ids.
     */
    private long mAnn, mBo, mCy;

    @Before
    public void setUp() throws Exception {
        mServer = TwitterTestSupport.startServer();
        mAnn = mServer.addUser("ann", "Ann Lee", "Taipei");
        mBo = mServer.addUser("bo", "Bo Ek", "");
        mCy = mServer.addUser("cy", "Cy Oz", "");
        mServer.follow(mAnn, mBo);
        mServer.follow(mCy, mAnn);
        // grant returns the token in [0] and its secret in [1], which storeAuthData takes in that
        // order.
        String[] token = mServer.grant(mAnn);
        mApp = RuntimeEnvironment.getApplication();
        // This must run before engine(), which resets the singletons and starts the service that
        // reads this data.
        SharedPrefUtils.AUTH_DATA.storeAuthData(mApp, TwitterTestSupport.TYPE, token[0], token[1], "ann",
                String.valueOf(mAnn), null);
        mEngine = TwitterTestSupport.engine();
    }

    @After
    public void tearDown() {
        TwitterTestSupport.stopServer(mServer);
    }

    @Test
    public void readsProfileStreamsPeopleAndMentions() throws Exception {
        assertTrue(mEngine instanceof TwitterDispatcher);
        SNSUser me = mEngine.getMyProfile("ACCOUNT_SINGLE");
        assertEquals("ann", me.getUserName());
        assertEquals(2, me.getMyRelation());

        // tweet returns the new tweet's id, which is later compared, as a string, with getPostId.
        long hello = mServer.tweet(mBo, "Hello @ann see http://x.example/a");
        mServer.tweet(mAnn, "Mine");
        mServer.tweet(mCy, "Not followed");

        // The test expects two posts here, newest first: mAnn's own tweet and mBo's tweet. mCy's
        // tweet is left out, since mAnn does not follow mCy.
        List<SNSPost> home = posts(33, "", 20);
        assertEquals(2, home.size());
        assertEquals("Mine", ((TwitterTweet) home.get(0)).getContent().getMessage());
        // The tweet that contains an address comes back typed "link", with that address as its
        // link source.
        assertEquals("link", home.get(1).getType());
        assertEquals("http://x.example/a", ((TwitterTweet) home.get(1)).getContent().getLinkSrc());
        // A second service is built and newsFeedTexts reads what was stored for engine 16. The
        // texts appear in tweet order, the reverse of the stream above.
        assertEquals("[Hello @ann see http://x.example/a, Mine]", SnmTestSupport.newsFeedTexts(
                Robolectric.buildService(SocialNetworkManagerService.class).create().get(), 16).toString());
        // The quantity argument caps the result: asking for 1 returns one post.
        assertEquals(1, posts(33, "", 1).size());
        // Type 34 with mBo's id must return mBo's tweet first, matching the id that tweet()
        // returned.
        assertEquals(String.valueOf(hello), posts(34, String.valueOf(mBo), 20).get(0).getPostId());
        // Bo's latest and Ann's own.
        assertEquals(2, posts(42, "", 20).size());

        @SuppressWarnings("unchecked")
        List<SNSNotification> mentions = (List<SNSNotification>) mEngine.getNotifications().get("notification");
        assertEquals(1, mentions.size());
        assertEquals("bo", mentions.get(0).getSender().getUserName());

        // getFriendList must return only the account mAnn follows. UserParameters with type 53
        // must put cy, who follows mAnn, first.
        List<SNSUser> friends = mEngine.getFriendList();
        assertEquals(1, friends.size());
        assertEquals("bo", friends.get(0).getUserName());
        assertEquals("cy", mEngine.getUserList(new UserParameters(53, "", 0, 0, 0)).get(0).getUserName());
    }

    @Test
    public void postsPicturesFavouritesAndReplies() throws Exception {
        PostParameters post = new PostParameters();
        post.setMessage("Hello all");
        // post returns the new id, which must also head mAnn's type 41 stream.
        String id = mEngine.post(post);
        assertEquals(id, posts(41, String.valueOf(mAnn), 20).get(0).getPostId());

        // A three-byte temporary file. Reading back a content length of 3 from the image address
        // shows that its bytes went through the upload.
        File picture = File.createTempFile("pic", ".jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[] {1, 2, 3});
        out.close();
        PostParameters photo = new PostParameters();
        photo.setMessage("A picture");
        photo.setLocalPictureUrl(picture.getPath());
        mEngine.postPicture(photo);
        TwitterTweet shown = (TwitterTweet) posts(33, "", 20).get(0);
        assertEquals("photo", shown.getType());
        // The picture is served back from the tweet's media address.
        assertEquals(3, new URL(shown.getContent().getImgSrc()).openConnection().getContentLength());

        // likeStream with true adds the tweet to the type 39 list, and with false removes it
        // again, leaving that list empty.
        assertTrue(mEngine.likeStream(new LikeParameters(id, 0, true)));
        assertEquals(id, posts(39, "", 20).get(0).getPostId());
        assertTrue(mEngine.likeStream(new LikeParameters(id, 0, false)));
        assertEquals(0, posts(39, "", 20).size());
        // Taking back a favourite that is not there fails.
        assertFalse(mEngine.likeStream(new LikeParameters(id, 0, false)));

        // setId names the tweet being replied to. Afterwards mAnn's type 41 stream holds three
        // entries: the text post, the picture post and the reply.
        CommentParameters reply = new CommentParameters();
        reply.setId(id);
        reply.setMessage("@ann Indeed");
        assertTrue(mEngine.addStreamComments(reply));
        assertEquals(3, posts(41, String.valueOf(mAnn), 20).size());
    }

    @Test
    public void alreadySignedInRefusedTokenAndLogout() throws Exception {
        // setUp already signed the engine in, so login must report one fail with source 1 and code
        // 57604.
        assertTrue(mEngine.isLogin("ACCOUNT_SINGLE"));
        List<String> results = new ArrayList<String>();
        mEngine.login("", TwitterTestSupport.listener(results));
        assertEquals("[fail 1 57604]", results.toString());

        // A token the server does not know is told apart, so that the service can ask for a new sign-in.
        SharedPrefUtils.AUTH_DATA.storeAuthData(mApp, TwitterTestSupport.TYPE, "gone", "gone", "ann", "1", null);
        ((TwitterDispatcher) mEngine).restoreSignIn();
        try {
            mEngine.getMyProfile("ACCOUNT_SINGLE");
            fail("no SNSException");
        } catch (SNSException e) {
            assertEquals(ERROR_CODE.UNAUTHORIZATION, e.getCode());
        }

        // The service logs Twitter out when the official app's account goes away.
        ArrayList<AccountOperation> operations = new ArrayList<AccountOperation>();
        operations.add(AccountOperation.TWITTER_LOGOUT);
        // A new service handles an ACCOUNT_OPERATION intent carrying a list with TWITTER_LOGOUT.
        // The assertions show that the engine under test is signed out and that the stored token
        // is now the empty string.
        Robolectric.buildService(SocialNetworkManagerService.class).create().get().onStartCommand(
                new Intent("com.teltario.server.snm.ACTION_ACCOUNT_OPERATION")
                        .putParcelableArrayListExtra("com.teltario.server.snm.KEY_OPERATIONS", operations), 0, 1);
        assertFalse(mEngine.isLogin("ACCOUNT_SINGLE"));
        assertEquals("", SharedPrefUtils.AUTH_DATA.getToken(mApp, TwitterTestSupport.TYPE));
    }

    @SuppressWarnings("unchecked")
    private List<SNSPost> posts(int type, String id, int quantity) throws Exception {
        // StreamParameters takes type, id, four zeros and the quantity. Only type, id and quantity
        // vary in these tests.
        HashMap<String, Object> map = mEngine.getStream(new StreamParameters(type, id, 0, 0, 0, 0, quantity));
        return (List<SNSPost>) map.get("post");
    }
}
