/*
 * Runs the Weibo login the way the dispatcher starts it. login() starts an intent, the test builds
 * WeiboLoginActivity from that intent, fetches the authorize answer from mServer itself, and
 * passes the redirect to the activity's web client. Each listener callback is recorded in
 * mResults, so the assertions check the whole sequence of outcomes. The success test then opens
 * the sync screen the login started and taps done. The failure test denies the next authorization
 * and confirms the error dialog, then opens the screen and leaves it without an answer.
 */
package com.teltario.socialnetwork.weibo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.weibo.SinaWeiboDispatcher;
import com.teltario.socialnetwork.weibo.api.SinaWeiboApi;
import com.teltario.socialnetwork.weibo.sdk.android.Weibo;
import com.teltario.stubs.WeiboServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The Sina Weibo OAuth 2 login as the service starts it (SinaWeiboDispatcher.login), against the
 * Weibo stand-in: authorize page, token redirect caught by the web client, user from get_uid and
 * users/show, then the sync screen; and the failures the callback activity reports.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiboLoginActivityTest {
    /**
     * Account type used to look up the account the login adds, via AccountUtils.getAccount.
     */
    private static final String TYPE = "com.teltario.zenui.account.sinaweibo";
    /**
     * Each callback adds one line here, "success <source> <id>" or "fail <source> <code>", across
     * every start() call in a test, so one assertion checks the order of all outcomes.
     */
    private final List<String> mResults = new ArrayList<String>();
    private WeiboServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new WeiboServer();
        mServer.setHostProperties();
        // User 7, named Ann, is the one the authorization signs in, hence the id 7 and the name
        // Ann asserted later.
        mServer.addUser("7", "Ann", "");
        mServer.signInAs("7");
        mApp = RuntimeEnvironment.getApplication();
        // Both classes keep a static instance field. Setting it to null by reflection makes
        // getInstance build a new object, so nothing from an earlier test in this JVM carries
        // over. The field name must stay instance.
        for (Class<?> c : new Class<?>[] {SinaWeiboApi.class, SinaWeiboDispatcher.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDown() {
        // setUp makes a new server for every test, so each one is stopped here.
        mServer.stop();
    }

    @Test
    public void tokenRedirectSignsInAndAddsTheAccount() throws Exception {
        ActivityController<WeiboLoginActivity> login = start();
        String redirect = authorize(login);
        // Robolectric's WebView loads nothing, so the redirect is handed to the activity's web
        // client by hand.
        shadowOf(web(login)).getWebViewClient().onPageStarted(web(login), redirect, null);
        // The rest of the login runs off the main thread; await returns once the activity
        // finishes.
        await(login);
        login.pause().stop().destroy();

        // The login's next started intent opens the sync screen; building from it keeps the extras
        // the login set.
        ActivityController<WeiboSyncSetActivity> sync = Robolectric.buildActivity(
                WeiboSyncSetActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        // Success is asserted only after done is tapped and the sync screen is torn down.
        shadowOf(sync.get()).clickMenuItem(R.id.action_done);
        sync.pause().stop().destroy();

        // Exactly one callback, carrying the id 7 given to signInAs.
        assertEquals("[success 3 7]", mResults.toString());
        assertEquals("Ann", AccountUtils.getAccount(mApp, TYPE).name);
        // The same empty string that login() was given.
        assertTrue(SinaWeiboDispatcher.getInstance(mApp).isLogin(""));
    }

    @Test
    public void deniedAccessAndLeavingTheScreenAreReported() throws Exception {
        // The next authorization answers with a denial instead of a token redirect.
        mServer.denyNext();
        ActivityController<WeiboLoginActivity> login = start();
        shadowOf(web(login)).getWebViewClient().onPageStarted(web(login), authorize(login), null);
        // Runs the posted work so the error dialog exists before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's handling run before the screen is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        login.pause().stop().destroy();

        // The user leaves the page before any answer.
        login = start();
        // Destroying this screen before any redirect arrives gives the second failure.
        login.pause().stop().destroy();

        // The denial comes first, then leaving; both start() listeners write into the same list.
        assertEquals("[fail 3 57603, fail 3 57602]", mResults.toString());
        // Neither path adds an account.
        assertEquals(null, AccountUtils.getAccount(mApp, TYPE));
    }

    /**
     * login() starts the screen rather than showing it. The intent it started is picked up and
     * built with setup(), which runs through resume so the web view has loaded the authorize page.
     */
    private ActivityController<WeiboLoginActivity> start() {
        SinaWeiboDispatcher.getInstance(mApp).login("", new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String id) {
                mResults.add("success " + source + " " + id);
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                mResults.add("fail " + source + " " + errorCode);
            }
        });
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        return Robolectric.buildActivity(WeiboLoginActivity.class, intent).setup();
    }

    private static WebView web(ActivityController<WeiboLoginActivity> login) throws Exception {
        // The web view is private; the name mWebView must match the activity's field.
        Field field = WeiboLoginActivity.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        return (WebView) field.get(login.get());
    }

    /** The stand-in's answer to the authorize page the web view opened: the redirect. */
    private String authorize(ActivityController<WeiboLoginActivity> login) throws Exception {
        Uri page = Uri.parse(shadowOf(web(login)).getLastLoadedUrl());
        // Clearing the query compares only the endpoint, whatever parameters the page carries.
        assertEquals(Weibo.URL_OAUTH2_ACCESS_AUTHORIZE, page.buildUpon().clearQuery().build().toString());
        // The page's encoded query is sent unchanged, so mServer sees the same parameters the web
        // view loaded.
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.base() + "/oauth2/authorize?"
                + page.getEncodedQuery()).openConnection();
        // Otherwise HttpURLConnection would follow the 302 and the Location header could not be
        // read.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        // The redirect is the one the web client looks for.
        assertTrue(location, location.startsWith(Weibo.redirecturl));
        return location;
    }

    /** Runs the main looper until the login's thread has finished the screen. */
    private static void await(ActivityController<WeiboLoginActivity> login) throws Exception {
        // A 10000 ms deadline polled every 20 ms gives up after about 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (!login.get().isFinishing()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Work the login thread posts to the main looper runs only when the looper is idled,
            // so finishing shows up only after this.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
