/*
 * Drives the Tencent Weibo web sign-in from end to end under Robolectric.
 * TencentWeiboDispatcher.login starts TencentWeiboLoginActivity, and the test waits until the
 * activity's WebView has loaded the authorize address. It then fetches that address from the
 * TencentWeiboServer itself, without following redirects, and hands the redirect target to the
 * activity's web client as if the page had navigated there. Every outcome lands in mResults
 * through the listener built in signIn, so a whole run is checked with one string compare. Before
 * each test the API and dispatcher singletons are cleared so the engine starts from a clean state,
 * and after each test the server is stopped.
 */
package com.teltario.socialnetwork.tencentweibo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.oauth.OAuth1LoginActivity;
import com.teltario.socialnetwork.tencentweibo.TencentWeiboDispatcher;
import com.teltario.socialnetwork.tencentweibo.api.TencentWeiboApi;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.stubs.TencentWeiboServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The Tencent Weibo web login as the service starts it (TencentWeiboDispatcher.login), against
 * the Tencent Weibo stand-in: authorize page, token redirect caught by the web client, user info,
 * then the sync screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TencentWeiboLoginActivityTest {
    /**
     * Holds one "success source id" or "fail source code" entry per listener callback. It is
     * cleared between the two sign-ins of the test.
     */
    private final List<String> mResults = new ArrayList<String>();
    private TencentWeiboServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new TencentWeiboServer();
        mServer.setHostProperties();
        // Adds the user o9, whom signInAs names below when the server should answer the authorize
        // request as that user.
        mServer.addUser("o9", "Ann", "");
        mApp = RuntimeEnvironment.getApplication();
        // Both classes keep a static field named instance. Setting it to null by reflection makes
        // getInstance build a new object, so nothing carries over from earlier tests in the same
        // JVM.
        for (Class<?> c : new Class<?>[] {TencentWeiboApi.class, TencentWeiboDispatcher.class}) {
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
    public void signInAddsTheAccountAndARefusalCancels() throws Exception {
        // From here on the server answers the authorize request as o9. signInAs(null) further down
        // makes the same flow end in failure.
        mServer.signInAs("o9");
        ActivityController<TencentWeiboLoginActivity> login = signIn();
        // The login screen is closed first. The sync screen is then built from the intent that the
        // login posted as its next started activity.
        login.pause().stop().destroy();
        ActivityController<TencentWeiboSyncSetActivity> sync = Robolectric.buildActivity(
                TencentWeiboSyncSetActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        // Success is asserted only after done has been clicked on the sync screen and that screen
        // has been closed.
        shadowOf(sync.get()).clickMenuItem(R.id.action_done);
        sync.pause().stop().destroy();

        // Expects exactly one callback: a success with source 8 and id o9.
        assertEquals("[success 8 o9]", mResults.toString());
        assertEquals("Ann", AccountUtils.getName(mApp, TencentWeiboApi.ACCOUNT_TYPE));
        TencentWeiboDispatcher engine = TencentWeiboDispatcher.getInstance(mApp);
        assertTrue(engine.isLogin(""));
        assertEquals("Ann", engine.getMyProfile("").getUserName());

        // The test logs out and clears the signed-in user before the second signIn. That run must
        // produce a single fail entry with source 8 and code 57602.
        engine.logout("");
        mServer.signInAs(null);
        mResults.clear();
        signIn().pause().stop().destroy();
        assertEquals("[fail 8 57602]", mResults.toString());
    }

    private ActivityController<TencentWeiboLoginActivity> signIn() throws Exception {
        TencentWeiboDispatcher.getInstance(mApp).login("", new LoginListener() {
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
        ActivityController<TencentWeiboLoginActivity> login = Robolectric.buildActivity(
                TencentWeiboLoginActivity.class, intent).setup();
        Field field = OAuth1LoginActivity.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        WebView web = (WebView) field.get(login.get());
        // A single 10 second deadline covers both waits below.
        long end = System.currentTimeMillis() + 10000;
        // Each round sleeps 20 ms so background work can progress, then idles the main looper so
        // any posted callbacks run. The loop ends once the WebView reports a loaded address.
        while (shadowOf(web).getLastLoadedUrl() == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric's WebView does not fetch pages, so the test requests the authorize address
        // itself.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed so that the 302 and its Location header can be read directly.
        // Passing that header to shouldOverrideUrlLoading is how the activity learns of the token
        // redirect.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        // Keeps the looper running until the activity has handled the redirect and called finish.
        while (!login.get().isFinishing()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return login;
    }
}
