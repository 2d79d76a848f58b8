/*
 * Creates the social network manager service in Robolectric, puts a test engine in place for
 * network 256, and logs that network in through the bound manager interface. It then sends the
 * account-operation start command with a single logout operation. The callbacks object records
 * login and logout events, and userRows counts users rows with source 256. The test therefore sees
 * one row after login and none after the command, and checks that the engine received the logout.
 */
package com.teltario.server.snm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.server.snm.receiver.AccountOperation;
import com.teltario.socialnetwork.ISocialNetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Job 2: the account-operation start command logs a network out and deletes its rows. */
@RunWith(RobolectricTestRunner.class)
public class AccountOperationCommandTest {

    /**
     * Counts only rows whose source is 256, so rows from other networks do not affect the result;
     * the cursor is closed even if getCount throws.
     */
    private static int userRows(Application app) {
        Cursor cursor = app.getContentResolver().query(SocialNetworkContract.Users.CONTENT_URI,
                new String[] { "_id" }, "source = 256", null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void logoutOperationLogsOutAndDeletesTheAccountRows() throws Exception {
        Application app = SnmTestSupport.freshApp();
        SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
        SnmTestSupport.Engine engine = new SnmTestSupport.Engine(5, 256, "li-9", "http://127.0.0.1:9/none.png");
        SnmTestSupport.putEngine(service, 256, engine.operation());
        ISocialNetworkManager manager = ISocialNetworkManager.Stub.asInterface(service.onBind(new Intent()));
        SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
        // The callbacks are registered before the login call so that its login event is recorded.
        manager.social00000060(callbacks);
        manager.social00000001(256, "ACCOUNT_SINGLE");
        assertEquals("login 256 1", callbacks.next("login"));
        assertEquals(1, userRows(app));

        ArrayList<AccountOperation> operations = new ArrayList<AccountOperation>();
        operations.add(AccountOperation.LINKEDIN_LOGOUT);
        // The operations go in as a parcelable list under KEY_OPERATIONS, with the action the
        // start command responds to.
        Intent intent = new Intent("com.teltario.server.snm.ACTION_ACCOUNT_OPERATION")
                .putParcelableArrayListExtra("com.teltario.server.snm.KEY_OPERATIONS", operations);
        // onStartCommand is called directly on the created service rather than through
        // startService, so the checks below run right after it returns.
        service.onStartCommand(intent, 0, 1);

        assertEquals("logout 256 1", callbacks.next("logout"));
        assertTrue(engine.calls.contains("logout"));
        assertFalse(engine.loggedIn);
        assertEquals(0, userRows(app));
    }
}
