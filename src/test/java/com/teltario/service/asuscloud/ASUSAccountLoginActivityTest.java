/*
 * Runs the main account screen through its startup, sign-up and sign-in pages against a local
 * account server. Intents built by the helper choose the first page with the KEY_EVENT extra and
 * pass the AWS token type as the label. The tests type into fields, press buttons and wait on the
 * main looper until the page's request ends. They then check the error text, or the account and
 * tokens added to AccountManager and the result the activity finishes with. The startup test walks
 * the tab pages and checks the result codes of leaving the screen and of skipping it.
 */
package com.teltario.service.asuscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.asuscloud.client.AESEncryptor;
import com.teltario.service.asuscloud.client.AWSJsonToken;
import com.teltario.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main account screen: its startup, sign-up and sign-in pages against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ASUSAccountLoginActivityTest {
    private static final String TYPE = "com.teltario.account.asusservice";
    private AccountServer server;
    /**
     * The tests read the added account, its tokens, password and user data through this manager.
     */
    private AccountManager am;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer();
        // Points the screen's login and sign-up requests at the local server.
        server.setHostProperties();
        am = AccountManager.get(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ASUSAccountLoginActivity open(Intent intent) {
        return Robolectric.buildActivity(ASUSAccountLoginActivity.class, intent).setup().get();
    }

    /**
     * A null event leaves KEY_EVENT out of the intent; the other tests pass "sign_in" or
     * "register" to open that page directly.
     */
    private static Intent screen(String event) {
        Intent intent = new Intent("com.teltario.accounts.addasus");
        if (event != null)
            intent.putExtra("KEY_EVENT", event);
        intent.putExtra(AccountManager.KEY_AUTH_TOKEN_LABEL, "com.teltario.asusservice.aws");
        return intent;
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the page's request is answered (loading view hidden or finish). */
    private static void await(Activity a) throws InterruptedException {
        // Idles before checking, so a request that ends at once still counts; a page without a
        // loading view counts as done. The loop gives up after 500 rounds of 20 ms, about ten
        // seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View loading = a.findViewById(R.id.loading);
            if (a.isFinishing() || loading == null || loading.getVisibility() != View.VISIBLE)
                return;
            Thread.sleep(20);
        }
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void signInChecksFieldsAndAddsTheAccountWithBothTokens() throws Exception {
        server.addAccount("ann@example.com", "Secret123");
        ASUSAccountLoginActivity a = open(screen("sign_in"));
        // Empty fields are rejected before any request, with the no-username message.
        a.findViewById(R.id.sign_in).performClick();
        await(a);
        assertEquals(string(R.string.no_username), text(a, R.id.error_message));

        type(a, R.id.login_id_edit, "ann@example.com");
        type(a, R.id.login_password_edit, "Wrong1234");
        a.findViewById(R.id.sign_in).performClick();
        await(a);
        assertEquals(string(R.string.signin_failed), text(a, R.id.error_message));
        // A failed sign-in must not add an account.
        assertEquals(0, am.getAccountsByType(TYPE).length);

        type(a, R.id.login_password_edit, "Secret123");
        a.findViewById(R.id.sign_in).performClick();
        await(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Account account = am.getAccountsByType(TYPE)[0];
        assertEquals("ann@example.com", account.name);
        // The AWS token the screen returns in its result intent has to equal the one stored on the
        // account.
        String aws = am.peekAuthToken(account, "com.teltario.asusservice.aws");
        assertEquals(aws, shadowOf(a).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN));
        // The AAE token uses the "@@"-joined form.
        assertTrue(am.peekAuthToken(account, "com.teltario.asusservice.aae").contains("@@"));
        AESEncryptor encryptor = new AESEncryptor(a);
        // The account password is stored encrypted, and so is the password inside the AWS token.
        assertEquals("Secret123", encryptor.decryption(am.getPassword(account)));
        assertEquals("Secret123", encryptor.decryption(AWSJsonToken.getToken(aws).get(AWSJsonToken.PASSWORD)));
        // The screen also marks the account as remembered in its user data.
        assertEquals(ConstantValue.REMEMBER_ACCOUNT, am.getUserData(account, "com.teltario.account.rememberaccount"));
    }

    @Test
    public void signUpChecksFieldsThenSignsIn() throws Exception {
        server.addAccount("taken@example.com", "Secret123");
        ASUSAccountLoginActivity a = open(screen("register"));
        // Checks on the address and on matching passwords show their errors at once, without a
        // request, so no await is needed.
        type(a, R.id.registe_id_edit, "not-an-address");
        a.findViewById(R.id.sign_up).performClick();
        assertEquals(string(R.string.asus_account_registe_id_error), text(a, R.id.error_message));

        type(a, R.id.registe_id_edit, "new@example.com");
        type(a, R.id.registe_password_edit, "Secret123");
        type(a, R.id.confirm_password_edit, "Secret124");
        a.findViewById(R.id.sign_up).performClick();
        assertEquals(string(R.string.asus_account_registe_pw_error_3), text(a, R.id.error_message));

        type(a, R.id.registe_id_edit, "taken@example.com");
        type(a, R.id.confirm_password_edit, "Secret123");
        a.findViewById(R.id.sign_up).performClick();
        await(a);
        // A taken address shows the server's own "already exists" text.
        assertTrue(text(a, R.id.error_message).contains("already exists"));

        type(a, R.id.registe_id_edit, "new@example.com");
        a.findViewById(R.id.sign_up).performClick();
        // Waits twice, once for each request: the sign-up, then the sign-in that follows it.
        await(a);
        await(a);
        assertTrue(server.hasAccount("new@example.com"));
        assertTrue(a.isFinishing());
        assertEquals("new@example.com", am.getAccountsByType(TYPE)[0].name);
    }

    @Test
    public void startupChoicesTurnPagesOrFinishWithTheirCodes() {
        // An intent with no KEY_EVENT opens the startup page, tab 0.
        ASUSAccountLoginActivity a = open(new Intent("com.teltario.accounts.addasus"));
        TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
        // Register turns to tab 1 and sign-in to tab 2; back from either returns to tab 0. Each
        // click is followed by an idle so the page change is applied.
        a.findViewById(R.id.register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tabs.getCurrentTab());
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, tabs.getCurrentTab());
        a.findViewById(R.id.signIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tabs.getCurrentTab());
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // A Google account has to exist so that the picker dialog has an entry to choose.
        am.addAccountExplicitly(new Account("g@gmail.com", "com.google"), null, null);
        a.findViewById(R.id.register_by_google).performClick();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) pick.findViewById(R.id.listview);
        // Picking the first entry copies its name into the sign-up address field and opens the
        // sign-up tab.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tabs.getCurrentTab());
        assertEquals("g@gmail.com", text(a, R.id.registe_id_edit));

        // The first back returns to the startup page; the second back, from the startup page,
        // finishes with code 16.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(16, shadowOf(a).getResultCode());

        // When the caller is the register screen's skip, the back button is shown, and skip
        // finishes with code 11.
        Intent skip = new Intent("com.teltario.accounts.addasus").putExtra("INVOKER", "product_register_skip");
        ASUSAccountLoginActivity b = open(skip);
        assertEquals(View.VISIBLE, b.findViewById(R.id.back_button_ui).getVisibility());
        b.findViewById(R.id.skip).performClick();
        assertEquals(11, shadowOf(b).getResultCode());
    }
}
