/*
 * Tests DbxLoginActivity, which hands sign-in to the Dropbox app and takes the app's reply through
 * onNewIntent. installDropboxApp registers a package that carries one of the activity's own
 * DROPBOX_APP_SIGNATURES and has an activity for AUTHENTICATE_V2, so the activity finds and starts
 * it. A reply must carry the AUTH_STATE from the launch intent, and the token is then written as
 * JSON to the MyPrefsFile preferences. The second test checks that the reply still works on a
 * screen recreated from a saved Bundle.
 */
package com.teltario.service.DropboxAuthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

/** J9: the Dropbox app's reply gives the token that TokenUtils reads from MyPrefsFile. */
@RunWith(RobolectricTestRunner.class)
public class DbxLoginActivityTest {

    /** The Dropbox app: one activity for AUTHENTICATE_V2, signed with the second known certificate. */
    private static void installDropboxApp() throws Exception {
        // Reads the private static DROPBOX_APP_SIGNATURES by reflection so the installed package
        // carries a signature the activity accepts; index 1 is used, so the array needs at least
        // two entries.
        Field known = DbxLoginActivity.class.getDeclaredField("DROPBOX_APP_SIGNATURES");
        known.setAccessible(true);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.dropbox.android";
        pi.signatures = new Signature[] { new Signature(((String[]) known.get(null))[1]) };
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Package, activity and intent filter are all needed for AUTHENTICATE_V2 to resolve to the
        // installed app.
        pm.installPackage(pi);
        ComponentName auth = new ComponentName("com.dropbox.android", "com.dropbox.android.AuthActivity");
        pm.addActivityIfNotPresent(auth);
        pm.addIntentFilterForActivity(auth, new IntentFilter("com.dropbox.android.AUTHENTICATE_V2"));
    }

    @Test
    public void replyOfTheDropboxAppStoresTheToken() throws Exception {
        installDropboxApp();
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // An account of the Dropbox type is what the activity stores as dropbox_account.
        shadowOf(am).addAccount(new Account("ann@example.com", "com.dropbox.android.account"));
        ActivityController<DbxLoginActivity> controller = Robolectric.buildActivity(DbxLoginActivity.class,
                new Intent().putExtra("key_callback_id", 7)).setup();
        // Building the activity starts the Dropbox app at once; the launch intent holds the
        // AUTH_STATE the reply must echo.
        Intent launch = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.dropbox.android.AUTHENTICATE_V2", launch.getAction());

        // The reply arrives as a new intent, the way the Dropbox app returns to a singleTask
        // screen, with the AUTH_STATE copied from the launch.
        controller.newIntent(new Intent().putExtra("ACCESS_TOKEN", "tok").putExtra("ACCESS_SECRET", "sec")
                .putExtra("UID", "12345").putExtra("AUTH_STATE", launch.getStringExtra("AUTH_STATE")));

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0);
        assertEquals("ann@example.com", prefs.getString("dropbox_account", null));
        JSONObject token = new JSONObject(prefs.getString("dropbox_token", null));
        assertEquals("tok", token.getString("ASUS_DROPBOX_TOKEN_KEY"));
        assertEquals("sec", token.getString("ASUS_DROPBOX_TOKEN_SECRET"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void replyReachesTheScreenRecreatedWhileTheDropboxAppWasOpen() throws Exception {
        installDropboxApp();
        Intent start = new Intent().putExtra("key_callback_id", 7);
        ActivityController<DbxLoginActivity> first = Robolectric.buildActivity(DbxLoginActivity.class, start).setup();
        // The state is read from the first screen's launch, before that screen is torn down.
        String state = shadowOf(first.get()).getNextStartedActivity().getStringExtra("AUTH_STATE");
        Bundle saved = new Bundle();
        // Pause, save and destroy model the system ending the screen while the Dropbox app is in
        // front, keeping only what went into saved.
        first.pause().saveInstanceState(saved).stop().destroy();

        // The system recreates the singleTask screen and hands it the reply before resuming it.
        ActivityController<DbxLoginActivity> again = Robolectric.buildActivity(DbxLoginActivity.class, start)
                .create(saved).start();
        again.get().onNewIntent(new Intent().putExtra("ACCESS_TOKEN", "tok2").putExtra("ACCESS_SECRET", "sec2")
                .putExtra("UID", "12345").putExtra("AUTH_STATE", state));

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0);
        // optString on a "{}" default turns a missing token into a failed comparison instead of an
        // exception.
        assertEquals("tok2", new JSONObject(prefs.getString("dropbox_token", "{}")).optString("ASUS_DROPBOX_TOKEN_KEY"));
    }
}
