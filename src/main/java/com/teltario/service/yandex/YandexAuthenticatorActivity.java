/*
 * Account-authenticator screen that adds a single Yandex account through an OAuth token flow shown
 * in a web dialog. onCreate builds the authorization URL and ends early if an account already
 * exists and no refresh was asked for. Each onResume starts the login when a network is up. The
 * listener stores the account and token, then reports the result both to the account manager and
 * to the calling activity before finishing.
 */
package com.teltario.service.yandex;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.yandex.client.YandexAuthListener;
import com.teltario.service.yandex.client.YandexAuthUtil;

public class YandexAuthenticatorActivity extends AccountAuthenticatorActivity
{
    private final String TAG = YandexAuthenticatorActivity.class.getSimpleName();
    private YandexAuthUtil mYdAuthUtil;
    /**
     * Static, so it is shared by every instance of this screen; each onCreate rebuilds it.
     */
    private static Uri uri;
    private AccountManager mAccountManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TokenUtils.setRotatable(this, getResources().getBoolean(R.bool.ratatable));
        // response_type=token makes the redirect carry the access token directly in its fragment.
        uri = Uri.parse("https://oauth.yandex.ru/authorize?response_type="
                + "token" + "&client_id=" + "YOUR_CLIENT_ID");
        mYdAuthUtil = new YandexAuthUtil(this, uri, mYandexAuthListener);

        mAccountManager = AccountManager.get(getBaseContext());
        Account[] accounts = mAccountManager.getAccountsByType("com.teltario.account.ydcloud");
        // The REFRESH extra lets an existing account sign in again instead of being turned away.
        boolean refresh = getIntent().getBooleanExtra("REFRESH", false);

        // Only one Yandex account is allowed unless a refresh was requested
        if (accounts != null 
                && accounts.length > 0
                && !refresh)
        {
            // No result has been set at this point, so the caller receives a cancel.
            finish();
            Toast.makeText(this, getResources().getString(R.string.yandex_account_only_one_alert),
                    Toast.LENGTH_LONG).show();
        }
        else {
            getActionBar().hide();
        }
    }

    /**
     * Returns true when there is no active network, or it is neither connected nor connecting,
     * after showing an alert. Any network type counts, not only Wi-Fi.
     */
    private boolean checkWiFiNetwork()
    {
        boolean ret = false;
        ConnectivityManager CM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        info = CM.getActiveNetworkInfo();
        if (info == null || !info.isConnectedOrConnecting())
        {
            TokenUtils.alertWiFiDialog(this, getString(R.string.no_network));
            ret = true;
        }
        return ret;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, so the login dialog is shown and the page reloaded each time the
        // screen comes back with a network.
        if (!checkWiFiNetwork()){
            mYdAuthUtil.login(uri.toString());
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dismissing here runs the dialog's cleanup so its window does not outlive the activity.
        if(mYdAuthUtil != null)
        {
            mYdAuthUtil.AucAuthDialogDismiss();
            mYdAuthUtil = null;
        }    
    }

    /** Without a name and token no result is set: the caller sees a cancel. */
    private void setResult(String accountName, String token)
    {
        if (accountName != null && token != null)
        {
            Intent intent = new Intent("com.teltario.accounts.addyd");
            final Bundle mResult = new Bundle();

            mResult.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            mResult.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.teltario.account.ydcloud");
            mResult.putString(AccountManager.KEY_AUTHTOKEN, token);
            intent.putExtras(mResult);
            setResult(RESULT_OK, intent);

            // This bundle goes back to the account manager request when the activity finishes,
            // while the intent above goes to a caller waiting on the activity result.
            setAccountAuthenticatorResult(mResult);
        }
        finish();
    }

    private YandexAuthListener mYandexAuthListener = new YandexAuthListener()
    {
        @Override
        public void AucAuthComplete(final String token) 
        {
            // The account name is fixed, so only one such account can exist. In the refresh case
            // addAccountExplicitly returns false, but the token below is still replaced.
            Account account = new Account("Yandex", "com.teltario.account.ydcloud");
            mAccountManager.addAccountExplicitly(account, null, null);
            // The stored token is the JSON string built by the auth dialog, holding the token, its
            // type and its expiry.
            mAccountManager.setAuthToken(account, "com.teltario.service.authentication.yd", token);

            setResult("Yandex", token);
        }

        @Override
        public void AucAuthError(String msgErr)
        {
            setResult(null, null);
        }

        @Override
        public void AucAuthCancel()
        {
            setResult(null, null);
        }
    };
}
