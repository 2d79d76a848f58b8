/*
 * Drives LinkedinDispatcher directly against a local LinkedinServer that answers registered paths
 * with XML. setUp registers the member's profile, grants a token pair, stores an account holding
 * that same pair and clears the static instance fields, and only then asks for the dispatcher, so
 * every test starts with a signed-in member. Each test then registers more XML per path, calls the
 * dispatcher, and checks either the parsed models or what the server received. tearDown stops the
 * server after every test.
 */
package com.teltario.socialnetwork.linkedin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSJob;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.linkedin.api.LinkedinApi;
import com.teltario.socialnetwork.linkedin.data.LinkedinPost;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.FlagParameters;
import com.teltario.socialnetwork.parameters.JobParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.PostCategoryFlag;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.parameters.UserParameters;
import com.teltario.socialnetwork.parameters.VisibilityFlag;
import com.teltario.stubs.LinkedinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** LinkedinDispatcher as the service's engine 256 calls it, against the LinkedIn stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkedinDispatcherTest {
    /**
     * Account type under which setUp stores the account; the first test checks that logout leaves
     * no account of it.
     */
    private static final String TYPE = "com.teltario.zenui.account.linkedin";
    /**
     * XML fragment for a second person with id b, reused in connections, updates, group posts and
     * job posters so that they all refer to the same person.
     */
    private static final String BO = "<id>b</id><first-name>Bo</first-name><last-name>Ek</last-name>";
    private LinkedinServer mServer;
    private Application mApp;
    private LinkedinDispatcher mDispatcher;

    @Before
    public void setUp() throws Exception {
        mServer = new LinkedinServer();
        mServer.setHostProperties();
        // The same pair is stored in the account below, so the dispatcher's requests carry
        // credentials the server accepts until a test expires the token.
        mServer.grant("tok", "sec");
        // The first and last names here are what getMyProfile reports, and the current share s0 is
        // the member's own share that one stream in the reading test counts.
        mServer.put("/v1/people/~", "<person><id>m1</id><first-name>Ann</first-name><last-name>Lee</last-name>"
                + "<current-share><id>s0</id><timestamp>1400000000000</timestamp><comment>Mine</comment></current-share>"
                + "</person>");
        mApp = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("com.teltario.socialnetwork.data.USER_ID", "m1");
        data.putString("com.teltario.socialnetwork.data.USER_NAME", "Ann");
        data.putString("com.teltario.socialnetwork.data.ACCESS_TOKEN", "tok");
        data.putString("com.teltario.socialnetwork.data.TOKEN_SECRET", "sec");
        // An account of TYPE with these user data keys is enough for isLogin to report true; no
        // web sign-in runs in this class.
        AccountManager.get(mApp).addAccountExplicitly(new Account("Ann", TYPE), null, data);
        // Clears the static instance fields by reflection so the API and dispatcher are created
        // afresh for this test's application and server; a singleton left from an earlier test in
        // the same runner would otherwise keep its old state.
        for (Class<?> c : new Class<?>[] {LinkedinApi.class, LinkedinDispatcher.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Obtained only after the fields are cleared, so this is a new instance rather than one
        // from an earlier test.
        mDispatcher = LinkedinDispatcher.getInstance(mApp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void sessionComesFromTheAccountExpiresAndLogoutEndsIt() throws Exception {
        // The stored account alone makes the single-account session count as signed in.
        assertTrue(mDispatcher.isLogin("ACCOUNT_SINGLE"));
        final List<String> results = new ArrayList<String>();
        // Calling login while that account exists does not open a sign-in: the listener is told of
        // failure, with the source and error code that the assertion pins.
        mDispatcher.login("", new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String id) {
                results.add("success");
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                results.add("fail " + source + " " + errorCode);
            }
        });
        assertEquals("[fail 5 57604]", results.toString());
        // The name comes from the server, not from the stored account.
        assertEquals("Ann Lee", mDispatcher.getMyProfile("ACCOUNT_SINGLE").getUserName());

        // An expired token is told apart, so that the service can ask for a new sign-in.
        mServer.expire("tok");
        try {
            mDispatcher.getMyProfile("ACCOUNT_SINGLE");
            fail("no SNSException");
        } catch (SNSException e) {
            assertEquals(ERROR_CODE.TOKEN_EXPIRED, e.getCode());
        }

        // Logout ends with the account removed, so both the session check and the AccountManager
        // lookup find nothing afterwards.
        mDispatcher.logout("");
        // Runs the tasks queued on the main looper so the logout has completed before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mDispatcher.isLogin(""));
        assertEquals(0, AccountManager.get(mApp).getAccountsByType(TYPE).length);
    }

    @Test
    public void readsPeopleListsAndStreams() throws Exception {
        // Two connections, the first with a current share and the second without; the friend list
        // size below counts the person elements.
        mServer.put("/v1/people/~/connections", "<connections total=\"2\"><person>" + BO
                + "<current-share><id>s1</id><timestamp>1400000000000</timestamp><comment>Bo's</comment></current-share>"
                + "</person><person><id>c</id><first-name>Cy</first-name><last-name>Oz</last-name></person></connections>");
        mServer.put("/v1/people/~/network/updates", "<updates total=\"1\"><update><timestamp>1400000000000</timestamp>"
                + "<update-key>STAT-1</update-key><update-type>STAT</update-type><update-content><person>" + BO
                + "<current-status>Hello</current-status></person></update-content><is-commentable>true</is-commentable>"
                + "<is-likable>true</is-likable><is-liked>false</is-liked><num-likes>1</num-likes></update></updates>");
        // The self-scoped update feed answers with an empty list, so a request for it gets a
        // well-formed reply holding no updates.
        mServer.put("/v1/people/~/network/updates?scope=self", "<updates total=\"0\"/>");
        // The liker's id in this response is the literal string private, which the likes list
        // below does not report as the user id.
        mServer.put("/v1/people/~/network/updates/key=STAT-1/likes", "<likes total=\"1\"><like><person><id>private</id>"
                + "<first-name>private</first-name><last-name></last-name></person></like></likes>");
        mServer.put("/v1/people/~/group-memberships", "<group-memberships total=\"1\"><group-membership><group><id>9</id>"
                + "<name>Devs</name><num-members>12</num-members></group><membership-state><code>member</code>"
                + "</membership-state></group-membership></group-memberships>");
        mServer.put("/v1/people/~/following/companies", "<companies total=\"1\"><company><id>c1</id><name>Acme</name>"
                + "<num-followers>5</num-followers></company></companies>");
        // A group discussion carrying an attachment URL; the attachment is why this post comes
        // back with the type link.
        mServer.put("/v1/groups/9/posts", "<posts total=\"1\"><post><id>g-9-1</id><type><code>standard</code></type>"
                + "<category><code>discussion</code></category><creator>" + BO + "</creator><title>Question</title>"
                + "<creation-timestamp>1400000000000</creation-timestamp><relation-to-viewer><is-following>false"
                + "</is-following><is-liked>false</is-liked></relation-to-viewer><attachment><content-url>"
                + "http://x.example/a</content-url><title>A</title></attachment></post></posts>");

        assertEquals(2, mDispatcher.getFriendList().size());
        // Group memberships and followed companies come back as users whose user name is the group
        // or company name.
        assertEquals("Devs", mDispatcher.getUserList(new UserParameters(52, "", 0, 0, 0)).get(0).getUserName());
        assertEquals("Acme", mDispatcher.getUserList(new UserParameters(53, "", 0, 0, 0)).get(0).getUserName());
        // For the likes of STAT-1 the first user's id is built from the update key rather than
        // taken from the response, giving STAT-1like0.
        assertEquals("STAT-1like0", mDispatcher.getUserList(new UserParameters(49, "STAT-1", 0, 0, 0)).get(0).getUserId());

        // The network update keeps its update key as post id and its current-status text as the
        // message of its update content.
        LinkedinPost update = (LinkedinPost) posts(33, "").get(0);
        assertEquals("STAT-1", update.getPostId());
        assertEquals("Hello", update.getUpdateContent().getMessage());
        // The same update then reaches the service's news feed for engine 256: a
        // SocialNetworkManagerService built after freshApp lists only the text Hello.
        SnmTestSupport.freshApp();
        assertEquals("[Hello]", SnmTestSupport.newsFeedTexts(
                Robolectric.buildService(SocialNetworkManagerService.class).create().get(), 256).toString());
        // Group posts are read by the group id 9 that the membership above names.
        SNSPost discussion = posts(35, "9").get(0);
        assertEquals("g-9-1", discussion.getPostId());
        assertEquals("link", discussion.getType());
        // Bo's current share and the member's own.
        assertEquals(2, posts(42, "").size());
    }

    @Test
    public void postsLikesCommentsSharesAndJobs() throws Exception {
        // One suggested job with id 77 whose company later shows up in the bookmark list.
        mServer.put("/v1/people/~/suggestions/job-suggestions", "<job-suggestions><jobs total=\"1\"><job><id>77</id>"
                + "<company><id>c1</id><name>Acme</name></company><job-poster>" + BO + "</job-poster></job></jobs>"
                + "</job-suggestions>");

        PostParameters status = new PostParameters();
        status.setMessage("Hello all");
        // A plain message is sent as a current-status update: post answers the string true, and
        // the server's current-status body holds the text.
        assertEquals("true", mDispatcher.post(status));
        assertTrue(mServer.get("/v1/people/~/current-status").contains("Hello all"));
        PostParameters link = new PostParameters();
        link.setMessage("Read http://x.example/a");
        link.setVisibility(VisibilityFlag.ANYONE);
        // A message containing a URL is posted as a share instead, and post answers the new
        // share's id, which starts with SHARE-.
        assertTrue(mDispatcher.post(link).startsWith("SHARE-"));
        assertTrue(mServer.get("/v1/people/~/shares").contains("http://x.example/a"));
        PostParameters reshare = new PostParameters();
        reshare.setPostId("s1");
        reshare.setMessage("Worth it");
        // Resharing names an existing share by its post id; only a non-null result is checked.
        assertNotNull(mDispatcher.reShare(reshare));

        assertTrue(mDispatcher.likeStream(new LikeParameters("STAT-1", 0, true)));
        // After the like, the likes list for STAT-1 starts with the member m1 as recorded by the
        // server.
        assertEquals("m1", mDispatcher.getUserList(new UserParameters(49, "STAT-1", 0, 0, 0)).get(0).getUserId());
        // Comments work the same way for a network update key and for a group post id: each added
        // comment is read back first, written by m1, with the id it was added to as its source.
        for (String id : new String[] {"STAT-1", "g-9-1"}) {
            CommentParameters comment = new CommentParameters();
            comment.setId(id);
            comment.setMessage("Nice");
            assertTrue(mDispatcher.addStreamComments(comment));
            List<SNSComment> comments = mDispatcher.getStreamComments(comment);
            assertEquals("Nice", comments.get(0).getCommentMessage());
            assertEquals("m1", comments.get(0).getCommentFrom().getUserId());
            assertEquals(id, comments.get(0).getSourceId());
        }
        // Group posts take like, follow and flag under the same post id, and each call answers
        // true.
        assertTrue(mDispatcher.likeStream(new LikeParameters("g-9-1", 0, true)));
        assertTrue(mDispatcher.followPostOfGroup(new LikeParameters("g-9-1", 0, true)));
        assertTrue(mDispatcher.flagPostOfGroup(new FlagParameters("g-9-1", 0, PostCategoryFlag.JOB)));

        // The suggested job comes back with id 77, which is then bookmarked by that id.
        List<SNSJob> jobs = mDispatcher.getJobs();
        assertEquals("77", jobs.get(0).getId());
        JobParameters bookmark = new JobParameters();
        bookmark.setId("77");
        bookmark.setIsBookmark(true);
        assertTrue(mDispatcher.bookmarkJob(bookmark));
        // The bookmark list is read back from the server, and its job's company carries the name
        // from the suggestion.
        assertEquals("Acme", mDispatcher.getJobBookmarks().get(0).getCompany().getUserName());

        // Without the official app, opening a profile leads to its store page.
        UserParameters profile = new UserParameters();
        // The profile id is a full profile URL rather than a bare member id.
        profile.setId("http://www.linkedin.com/profile/view?id=b");
        mDispatcher.openProfileActivity(profile);
        assertEquals("market://details?id=com.linkedin.android",
                shadowOf(mApp).getNextStartedActivity().getData().toString());
    }

    /**
     * Reads one stream by type and id and returns the list stored under the key post in the
     * returned map; the cast is unchecked because the map holds plain Objects.
     */
    @SuppressWarnings("unchecked")
    private List<SNSPost> posts(int type, String id) throws Exception {
        HashMap<String, Object> map = mDispatcher.getStream(new StreamParameters(type, id, 0, 0, 0, 0, 20));
        return (List<SNSPost>) map.get("post");
    }
}
