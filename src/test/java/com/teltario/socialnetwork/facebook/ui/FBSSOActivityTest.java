/*
 * Drives the Facebook sign-in screens with Robolectric against the graph server that FacebookPhone
 * sets up, and records every LoginListener call in heard. signIn starts FacebookDispatcher.login,
 * opens FBSSOActivity from the intent it starts, answers its ProxyAuth request with the given
 * result and closes the screen. doneOnSyncScreen opens the FBSyncSetActivity that follows and taps
 * done, which is when success reaches the listener. The tests cover a granted sign-in, a screen
 * closed early and a cancel. They also cover the web and normal sign-in screens, which take their
 * listener through a static setter.
 */
package com.teltario.socialnetwork.facebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.Session;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.facebook.FacebookDispatcher;
import com.teltario.socialnetwork.facebook.FacebookPhone;
import com.teltario.socialnetwork.facebook.R;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.teltario.stubs.GraphServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Sign-in as the service starts it: FacebookDispatcher.login -> FBSSOActivity -> FBSyncSetActivity. */
@RunWith(RobolectricTestRunner.class)
public class FBSSOActivityTest {
    private Application app;
    private GraphServer graph;
    /**
     * Listener calls are stored as "success <source>" or "fail <source> <code>", in the order they
     * arrive.
     */
    private final List<String> heard = new ArrayList<String>();
    private final LoginListener listener = new LoginListener() {
        @Override
        public void onLoginSuccess(int source, String id) {
            heard.add("success " + source);
        }

        @Override
        public void onLoginFail(int source, int errorCode, String msg) {
            heard.add("fail " + source + " " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new graph server is set up for each test, and tearDown stops it.
        graph = FacebookPhone.setUp();
    }

    @After
    public void tearDown() {
        graph.stop();
    }

    /** Starts the sign-in and plays the official app's authorization screen with the given answer. */
    private ActivityController<FBSSOActivity> signIn(int resultCode, Intent answer) {
        FacebookDispatcher.getInstance(app).login("", listener);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FBSSOActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<FBSSOActivity> sso = Robolectric.buildActivity(FBSSOActivity.class, started).setup();
        // Runs the main-looper work that FBSSOActivity posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        // The token service grants no permissions yet, so the official app's ProxyAuth screen is asked.
        ShadowActivity.IntentForResult proxy = shadowOf(sso.get()).getNextStartedActivityForResult();
        assertEquals("com.facebook.katana.ProxyAuth", proxy.intent.getComponent().getClassName());
        // This is the request code the screen uses for ProxyAuth; the result below is delivered
        // against the same intent.
        assertEquals(64206, proxy.requestCode);
        shadowOf(sso.get()).receiveResult(proxy.intent, resultCode, answer);
        // Whatever the answer, the screen finishes once it has the result.
        assertTrue(sso.get().isFinishing());
        sso.pause().stop().destroy();
        return sso;
    }

    @Test
    public void signInReachesSyncScreenAndSuccess() {
        signIn(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok-1").putExtra("expires_in", "5184000"));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FBSyncSetActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<FBSyncSetActivity> set = Robolectric.buildActivity(FBSyncSetActivity.class, next).setup();
        // The account field shows the address the graph server returns for the signed-in user.
        assertEquals("ann@example.com", ((TextView) set.get().findViewById(R.id.tv_account)).getText().toString());
        // No success is heard yet, because it waits for done on the sync screen.
        assertTrue(heard.isEmpty());
        shadowOf(set.get()).clickMenuItem(R.id.action_done);
        set.pause().stop().destroy();

        assertEquals("[success 0]", heard.toString());
        // The token from the ProxyAuth answer becomes the active session's token.
        assertEquals("tok-1", Session.getActiveSession().getAccessToken());
        assertTrue(FacebookDispatcher.getInstance(app).isLogin(""));
        // Already signed in: a second login is refused with 57604.
        FacebookDispatcher.getInstance(app).login("", listener);
        assertEquals("fail 0 57604", heard.get(1));
    }

    @Test
    public void screenClosedBeforeTheTokenServiceAnswersTakesNoFurtherStep() {
        FacebookDispatcher.getInstance(app).login("", listener);
        ActivityController<FBSSOActivity> sso =
                Robolectric.buildActivity(FBSSOActivity.class, shadowOf(app).getNextStartedActivity()).create();
        sso.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult next;
        // Drains every for-result start, and none of them may be ProxyAuth.
        while ((next = shadowOf(sso.get()).getNextStartedActivityForResult()) != null) {
            assertFalse(next.intent.getComponent().getClassName().endsWith("ProxyAuth"));
        }
        // An early close reports the same code, 57602, as a canceled authorization.
        assertEquals("[fail 0 57602]", heard.toString());
    }

    @Test
    public void canceledAuthorizationReportsCancel() {
        // RESULT_CANCELED comes with a null result Intent.
        signIn(Activity.RESULT_CANCELED, null);

        assertEquals("[fail 0 57602]", heard.toString());
        assertFalse(FacebookDispatcher.getInstance(app).isLogin(""));
    }

    @Test
    public void webScreenSignsInAndReadsMe() throws Exception {
        FBSSOWebActivity.setLoginListener(listener);
        // The web screen asks for ProxyAuth as soon as it is set up, with no looper idle first.
        ActivityController<FBSSOWebActivity> web = Robolectric.buildActivity(FBSSOWebActivity.class).setup();
        ShadowActivity.IntentForResult proxy = shadowOf(web.get()).getNextStartedActivityForResult();
        assertEquals("com.facebook.katana.ProxyAuth", proxy.intent.getComponent().getClassName());
        shadowOf(web.get()).receiveResult(proxy.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "tok-2").putExtra("expires_in", "5184000"));
        // Polls up to 200 times, 20 ms apart, for the screen to finish; the main looper is not
        // idled here.
        for (int i = 0; i < 200 && !web.get().isFinishing(); i++) {
            Thread.sleep(20);
        }
        web.pause().stop().destroy();
        // The user id stored under com.facebook.auth.login is the ME id from FacebookPhone.
        assertEquals(FacebookPhone.ME, SharedPrefUtils.AUTH_DATA.getUserID(app, "com.facebook.auth.login"));
        // the sync screen reports to the listener that the sign-in screen was given
        doneOnSyncScreen();
        assertEquals("[success 0]", heard.toString());
    }

    @Test
    public void normalScreenWithACachedTokenSignsInAgain() throws Exception {
        // This first sign-in leaves a token for the normal screen. Its sync screen is dropped
        // below without tapping done, so only one success is heard.
        signIn(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok-1").putExtra("expires_in", "5184000"));
        shadowOf(app).clearNextStartedActivities();
        // With the session cleared, the normal screen starts without an active session.
        Session.setActiveSession(null);
        FBSSONormalActivity.setLoginListener(listener);
        ActivityController<FBSSONormalActivity> normal = Robolectric.buildActivity(FBSSONormalActivity.class).setup();
        for (int i = 0; i < 200 && !normal.get().isFinishing(); i++) {
            Thread.sleep(20);
            // The looper is idled on each pass so the screen's posted work runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(normal.get().isFinishing());
        assertEquals(FacebookPhone.ME, SharedPrefUtils.AUTH_DATA.getUserID(app, "com.facebook.auth.login"));
        // The rebuilt session carries publish_actions.
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
        doneOnSyncScreen();
        assertEquals("[success 0]", heard.toString());
    }

    private void doneOnSyncScreen() {
        // Takes the next started activity, which must be the sync screen, and taps done on it.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FBSyncSetActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<FBSyncSetActivity> set = Robolectric.buildActivity(FBSyncSetActivity.class, next).setup();
        shadowOf(set.get()).clickMenuItem(R.id.action_done);
        set.pause().stop().destroy();
    }

    @Test
    public void normalScreenOnAFreshSessionEndsWithoutToken() {
        // No token yet: the screen closes at once instead of failing on a null token.
        FBSSONormalActivity normal = Robolectric.buildActivity(FBSSONormalActivity.class).setup().get();
        assertTrue(normal.isFinishing());
    }
}
