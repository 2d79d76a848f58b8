/*
 * Drives the product registration screen against two local stub servers, one for accounts and one
 * for product registration. Each test starts both servers, which set the host properties the app
 * reads, and stops them afterwards. The sign-in helper stores both tokens on an account, because
 * the form needs a signed-in account before it sends anything. Each form test chooses the existing
 * account, types a serial number and waits on the main looper. It then checks the result code, the
 * result action, the error text shown and the owner the server recorded.
 */
package com.teltario.service.RegisterProduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.client.AWSLogin;
import com.teltario.stubs.AccountServer;
import com.teltario.stubs.ProductRegisterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Product registration: the form sends the SOAP request and the server's status decides. */
@RunWith(RobolectricTestRunner.class)
public class ProductRegisterActivityTest {
    /**
     * Holds the accounts and the tickets it issued; the product server asks it which tickets are
     * valid.
     */
    private AccountServer accounts;
    /**
     * Records which owner each serial number is registered to, so tests can read the stored owner
     * or register one ahead of time.
     */
    private ProductRegisterServer products;

    /**
     * The account server must exist before the product server is built, because the product
     * server's ticket check calls into it.
     */
    @Before
    public void setUp() throws Exception {
        accounts = new AccountServer();
        accounts.setHostProperties();
        // A ticket is accepted only when the account server knows its user, so only tickets from a
        // real sign-in can register a product.
        products = new ProductRegisterServer(ticket -> accounts.userOfTicket(ticket) != null);
        products.setHostProperties();
    }

    /**
     * Stops both servers so the next test can start new ones and set its own host properties.
     */
    @After
    public void tearDown() {
        products.stop();
        accounts.stop();
    }

    /** Signs in as the sign-in page does and keeps both tokens. */
    private void signIn() {
        // Creates the account on the server first; both logins below fail without it.
        accounts.addAccount("ann@example.com", "Secret123");
        // The last argument is passed as 0, as the sign-in page passes it; the bundle carries the
        // AAE token under its token-type key.
        Bundle aae = new AAEAuthenticator(RuntimeEnvironment.getApplication()).AAEAuthentication("ann@example.com", "Secret123", 0);
        Bundle aws = new AWSLogin(RuntimeEnvironment.getApplication()).authenticate("ann@example.com", "Secret123");
        // The tokens go into AccountManager under the same account type and token types that the
        // register screen reads back.
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("ann@example.com", "com.teltario.account.asusservice");
        am.addAccountExplicitly(account, null, null);
        am.setAuthToken(account, "com.teltario.asusservice.aae", aae.getString("com.teltario.asusservice.aae"));
        am.setAuthToken(account, "com.teltario.asusservice.aws", aws.getString("com.teltario.asusservice.aws"));
    }

    /**
     * Opens the activity and takes the use-existing-account path; idling the main looper lets the
     * form that follows appear before anyone types into it.
     */
    private static ProductRegisterActivity registerForm() {
        ProductRegisterActivity a = Robolectric.buildActivity(ProductRegisterActivity.class).setup().get();
        a.findViewById(R.id.use_exist_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Types the serial, presses done and waits for the request to end.
     */
    private static void send(ProductRegisterActivity a, String sn) throws InterruptedException {
        ((TextView) a.findViewById(R.id.product_sn_edit)).setText(sn);
        a.findViewById(R.id.done).performClick();
        // Stops when the loading view is hidden or the activity is finishing, whichever comes
        // first, and gives up after 500 rounds of 20 ms, about ten seconds; each round idles the
        // main looper so posted results can reach the UI.
        for (int i = 0; i < 500 && a.findViewById(R.id.loading).getVisibility() == View.VISIBLE && !a.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void registrationAcceptedGivesResult13() throws Exception {
        signIn();
        ProductRegisterActivity a = registerForm();
        send(a, "SN12345");
        assertTrue(a.isFinishing());
        assertEquals(13, shadowOf(a).getResultCode());
        // The result intent must carry this action as well as result code 13.
        assertEquals("com.teltario.accounts.productregister", shadowOf(a).getResultIntent().getAction());
        // The owner is the absolute value of the account name's hash code, written as a decimal
        // string, so the server has to record that string.
        assertEquals(String.valueOf(Math.abs("ann@example.com".hashCode())), products.ownerOf("SN12345"));
    }

    @Test
    public void registrationRefusedShowsTheErrorAndStays() throws Exception {
        signIn();
        // Registering the serial to another owner first makes the server refuse the later request.
        products.register("SN12345", "someone else");
        ProductRegisterActivity a = registerForm();
        // An empty serial must show message 0 on the form, checked before any valid send.
        send(a, "");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.register_product_err_msg_0),
                ((TextView) a.findViewById(R.id.register_error_message_text)).getText().toString());
        send(a, "SN12345");
        // A refused registration keeps the activity open so the user can try again.
        assertFalse(a.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.register_product_err_msg_6),
                ((TextView) a.findViewById(R.id.register_error_message_text)).getText().toString());
    }

    /**
     * Needs no servers, because neither button sends a request.
     */
    @Test
    public void backAndSkipFinishWithTheirCodes() {
        ProductRegisterActivity a = Robolectric.buildActivity(ProductRegisterActivity.class).setup().get();
        a.findViewById(R.id.back).performClick();
        // Back finishes at once with result code 12.
        assertEquals(12, shadowOf(a).getResultCode());

        ProductRegisterActivity b = Robolectric.buildActivity(ProductRegisterActivity.class).setup().get();
        b.findViewById(R.id.skip).performClick();
        // Skip starts the sign-in screen for a result and names itself in the INVOKER extra.
        Intent signIn = shadowOf(b).getNextStartedActivityForResult().intent;
        assertEquals("product_register_skip", signIn.getStringExtra("INVOKER"));
        // When sign-in answers with code 18, the register screen finishes with code 14.
        shadowOf(b).receiveResult(signIn, 18, new Intent());
        assertEquals(14, shadowOf(b).getResultCode());
        assertTrue(b.isFinishing());
    }
}
