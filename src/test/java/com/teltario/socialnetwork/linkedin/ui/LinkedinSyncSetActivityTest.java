/*
 * Opens LinkedinSyncSetActivity with or without a USER_INFO bundle and checks what it leaves
 * behind. open installs a static login listener before building the activity, so the activity
 * reports into mResults. One test clicks done and checks the stored account, its token pair and
 * its sync flags; the other shows that a missing bundle ends the screen at once with a failure.
 */
package com.teltario.socialnetwork.linkedin.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.util.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The end of the LinkedIn sign-in: the sync screen adds the account and reports the login. */
@RunWith(RobolectricTestRunner.class)
public class LinkedinSyncSetActivityTest {
    private static final String TYPE = "com.teltario.zenui.account.linkedin";
    private final List<String> mResults = new ArrayList<String>();

    private ActivityController<LinkedinSyncSetActivity> open(Bundle userInfo) {
        // The listener is static on the activity, so it is set before the activity is built and
        // replaces any left from an earlier test.
        LinkedinSyncSetActivity.setLoginListener(new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String id) {
                mResults.add("success " + source + " " + id);
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                mResults.add("fail " + source + " " + errorCode);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LinkedinSyncSetActivity.class);
        // A null bundle leaves the extra absent, which is the case the second test covers.
        if (userInfo != null) {
            intent.putExtra("com.teltario.socialnetwork.data.USER_INFO", userInfo);
        }
        return Robolectric.buildActivity(LinkedinSyncSetActivity.class, intent).setup();
    }

    @Test
    public void doneAddsTheAccountWithItsTokenAndReportsSuccess() {
        Bundle info = new Bundle();
        info.putString("com.teltario.socialnetwork.data.USER_ID", "m1");
        info.putString("com.teltario.socialnetwork.data.USER_NAME", "Ann Lee");
        info.putString("com.teltario.socialnetwork.data.ACCESS_TOKEN", "tok");
        info.putString("com.teltario.socialnetwork.data.TOKEN_SECRET", "sec");
        ActivityController<LinkedinSyncSetActivity> c = open(info);

        // The done menu item adds the account and finishes the screen.
        assertTrue(shadowOf(c.get()).clickMenuItem(R.id.action_done));
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();

        Application app = RuntimeEnvironment.getApplication();
        assertEquals("[success 5 m1]", mResults.toString());
        // The account's name is the USER_NAME value, and the token and secret are kept with the
        // account.
        Account account = AccountManager.get(app).getAccountsByType(TYPE)[0];
        assertEquals("Ann Lee", account.name);
        assertArrayEquals(new String[] {"tok", "sec"}, AccountUtils.getTokenAndSecret(app, TYPE));
        // Contact sync is switched on for the new account while calendar sync stays off.
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        assertFalse(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
    }

    @Test
    public void withoutUserInfoNoAccountIsAddedAndTheLoginFails() {
        // Without user info the screen finishes during setup, before any click, and reports
        // failure without adding an account.
        ActivityController<LinkedinSyncSetActivity> c = open(null);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();

        assertEquals("[fail 5 57605]", mResults.toString());
        assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(TYPE).length);
    }
}
