/*
 * Runs the add-account screen for the "com.teltario.account.aucloud" type. onCreate builds the
 * authorization request URI from AucConstants and refuses a second account unless the intent
 * carries REFRESH. Otherwise it starts the web login in AucAuthUtil if any network is active, or
 * shows a no-network dialog and leaves the retry to onResume. AucAuthUtil reports back through
 * mAucAuthListener: on success the account and its token are stored and returned through
 * setResult, and on error or cancel the activity finishes with no result.
 */
package com.teltario.service.AuCloud;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.AuCloud.client.AucAuthListener;
import com.teltario.service.AuCloud.client.AucAuthUtil;

public class AucAuthenticatorActivity extends AccountAuthenticatorActivity {
    private AccountManager mAccountManager;
    private AucAuthUtil aucAuthUtil;
    /**
     * Static, so each onCreate overwrites it and every instance shares the latest value.
     */
    private static Uri uri;
    /**
     * Set when the no-network dialog is shown, so that the next onResume is skipped once and the
     * activity does not finish straight away.
     */
    private boolean hasAlertDialog = false;
    /**
     * Set once login starts, so onResume never starts a second login.
     */
    private boolean mLoginStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TokenUtils.setRotatable(this, getResources().getBoolean(R.bool.ratatable));
        // Each value is URL-encoded by appendQueryParameter, giving
        // authz_req_ep?redirect_uri=…&client_id=…&scope=…&state=…&response_type=….
        uri = Uri.parse(AucConstants.authz_req_ep).buildUpon().appendQueryParameter("redirect_uri", AucConstants.redirect_uri)
                .appendQueryParameter("client_id", AucConstants.client_id).appendQueryParameter("scope", AucConstants.scope)
                .appendQueryParameter("state", AucConstants.state).appendQueryParameter("response_type", AucConstants.response_type)
                .build();

        aucAuthUtil = new AucAuthUtil(AucAuthenticatorActivity.this, uri, mAucAuthListener);
        mAccountManager = AccountManager.get(getBaseContext());
        Account[] accounts = mAccountManager.getAccountsByType("com.teltario.account.aucloud");
        boolean refresh = getIntent().getBooleanExtra("REFRESH", false);
        // Only one account of this type is allowed; REFRESH lets an existing account log in again.
        // The toast still appears even though finish() runs first, because finish is not
        // immediate.
        if (accounts != null && accounts.length > 0 && !refresh) {
            finish();
            Toast.makeText(AucAuthenticatorActivity.this, getResources().getString(R.string.aucloud_account_only_one_alert), Toast.LENGTH_LONG)
                    .show();
        } else {
            getActionBar().hide();
            repyLogin();
        }
    }

    private void repyLogin() {
        if (checkWiFiNetwork()) {
            mLoginStarted = true;
            aucAuthUtil.login(uri.toString());
        } else {
            TokenUtils.alertWiFiDialog(this, getString(R.string.no_network));
            hasAlertDialog = true;
        }
    }

    private boolean checkWiFiNetwork() {
        // Any active network that is connected or connecting counts, not only Wi-Fi.
        ConnectivityManager CM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = CM.getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This clears the one-time skip. That skip covers the resume that follows onCreate when it
        // has just shown the no-network dialog.
        if (hasAlertDialog) {
            hasAlertDialog = false;
        } else {
            if (!checkWiFiNetwork()) {
                // With no network, the activity finishes and no account is returned.
                setResult(null, null);
            } else if (!mLoginStarted && !isFinishing()) {
                repyLogin(); // back from the network settings
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (aucAuthUtil != null) {
            // Dismissing the login dialog runs its onDismiss, which destroys the WebView.
            aucAuthUtil.AucAuthDialogDismiss();
            aucAuthUtil = null;
        }
    }

    private AucAuthListener mAucAuthListener = new AucAuthListener() {
        @Override
        public void AucAuthComplete(String msg) {
            // msg is the raw body of the token endpoint's response, stored unparsed as the token.
            Account account = new Account("au Cloud", "com.teltario.account.aucloud");
            // On the REFRESH path the account may already exist; addAccountExplicitly then returns
            // false, but setAuthToken still replaces the token.
            mAccountManager.addAccountExplicitly(account, null, null);
            mAccountManager.setAuthToken(account, "com.teltario.service.authentication.auc", msg);
            setResult("au Cloud", msg);
        }

        @Override
        public void AucAuthError(String msg) {
            // The error text is ignored; a null pair means no result.
            setResult(null, null);
        }

        @Override
        public void AucAuthCancel() {
            setResult(null, null);
        }
    };

    /** Without a name and token no result is set: the caller sees a cancel. */
    private void setResult(String accountName, String authtoken) {
        // Both values are needed; otherwise the method only finishes.
        if (accountName != null && authtoken != null) {
            Intent intent = new Intent("com.teltario.accounts.addau");
            Bundle mResult = new Bundle();
            mResult.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            mResult.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.teltario.account.aucloud");
            mResult.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
            intent.putExtras(mResult);
            setResult(RESULT_OK, intent);
            // Hands the same bundle to AccountManager's add-account response as well as to an
            // activity caller.
            setAccountAuthenticatorResult(mResult);
        }
        finish();
    }
}
