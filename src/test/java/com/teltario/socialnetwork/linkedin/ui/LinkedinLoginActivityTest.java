/*
 * Runs the full OAuth web login twice, once allowing access and once denying it. signIn calls
 * login, builds the login activity from the started intent, reads its private web view, waits
 * until it loads the authorize URL, fetches that page over HTTP, follows the chosen link to get
 * its redirect, hands the redirect to the web view client, and waits for the activity to finish.
 * Listener calls collect in mResults, which each test compares as one string.
 */
package com.teltario.socialnetwork.linkedin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.linkedin.LinkedinDispatcher;
import com.teltario.socialnetwork.linkedin.api.LinkedinApi;
import com.teltario.socialnetwork.oauth.OAuth1LoginActivity;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.stubs.LinkedinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * The OAuth web login as the service starts it (LinkedinDispatcher.login), against the LinkedIn
 * stand-in: request token, authorize page, callback caught by the web client, access token, then
 * the sync screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedinLoginActivityTest {
    private static final String TYPE = "com.teltario.zenui.account.linkedin";
    private final List<String> mResults = new ArrayList<String>();
    private LinkedinServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new LinkedinServer();
        mServer.setHostProperties();
        // Only the profile is registered; after the token exchange it supplies the name the
        // account is stored under.
        mServer.put("/v1/people/~", "<person><id>m1</id><first-name>Ann</first-name><last-name>Lee</last-name></person>");
        mApp = RuntimeEnvironment.getApplication();
        // Clears the static instance fields so login starts from a new dispatcher with no state
        // from an earlier test.
        for (Class<?> c : new Class<?>[] {LinkedinApi.class, LinkedinDispatcher.class}) {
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
    public void allowingAccessAddsTheAccountAndReportsSuccess() throws Exception {
        // On allow, the login screen starts the sync screen, and success is only reported once
        // done is clicked there; that is why the sync activity is built from the next started
        // intent.
        ActivityController<LinkedinLoginActivity> login = signIn("allow");
        login.pause().stop().destroy();

        ActivityController<LinkedinSyncSetActivity> sync = Robolectric.buildActivity(
                LinkedinSyncSetActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        shadowOf(sync.get()).clickMenuItem(R.id.action_done);
        sync.pause().stop().destroy();

        assertEquals("[success 5 m1]", mResults.toString());
        assertEquals("Ann Lee", AccountUtils.getName(mApp, TYPE));
        assertTrue(LinkedinDispatcher.getInstance(mApp).isLogin(""));
    }

    @Test
    public void denyingAccessReportsCancel() throws Exception {
        ActivityController<LinkedinLoginActivity> login = signIn("deny");
        login.pause().stop().destroy();

        // Denying finishes the login screen with a failure report and leaves no account behind.
        assertEquals("[fail 5 57602]", mResults.toString());
        assertEquals(null, AccountUtils.getAccount(mApp, TYPE));
    }

    /** Opens the login screen, answers the authorize page with the link given, hands the redirect to the web client. */
    private ActivityController<LinkedinLoginActivity> signIn(String answer) throws Exception {
        LinkedinDispatcher.getInstance(mApp).login("", new LoginListener() {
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
        final ActivityController<LinkedinLoginActivity> login = Robolectric.buildActivity(LinkedinLoginActivity.class, intent).setup();
        // The web view is a private field of OAuth1LoginActivity, so it is read by reflection.
        Field field = OAuth1LoginActivity.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        final WebView web = (WebView) field.get(login.get());
        // The authorize URL is loaded only after the request token comes back from a background
        // thread, so the test waits for any loaded URL.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });

        // The web view does not fetch pages under Robolectric, so the authorize page is fetched
        // directly.
        String page = fetch(shadowOf(web).getLastLoadedUrl(), null);
        // Picks the href of the element whose id is the given answer; (?s) lets the pattern span
        // line breaks, and &amp; is unescaped so the query string can be requested.
        String href = page.replaceFirst("(?s).*id=\"" + answer + "\" href=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
        String[] location = new String[1];
        // Following the link must answer 302, and its Location header is the callback URL.
        fetch(mServer.base() + href, location);
        // Passing the callback to shouldOverrideUrlLoading does what a loading web view would on
        // that redirect, so the client can catch it and go on to the access token.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location[0]);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.get().isFinishing();
            }
        });
        return login;
    }

    private static String fetch(String url, String[] location) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302 and its Location header stay visible. With location
        // given, only the redirect is checked and an empty string returned; otherwise the whole
        // body is read by a Scanner whose delimiter \A matches only at the start of input.
        c.setInstanceFollowRedirects(false);
        if (location != null) {
            assertEquals(302, c.getResponseCode());
            location[0] = c.getHeaderField("Location");
            return "";
        }
        InputStream in = c.getInputStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Runs the main looper until the condition holds; the OAuth tasks run on background threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds, checking every 20 ms and running the main looper in between
        // so results posted from background threads are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
