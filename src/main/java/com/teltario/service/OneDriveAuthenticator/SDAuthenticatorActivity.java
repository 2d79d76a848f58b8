/*
 * Signs a user in to the Live service, reads their profile and keeps a single account of type
 * com.teltario.account.skydriver in the AccountManager, holding the session tokens. onCreate
 * decides whether to sign in, and repyLogin checks the network before invokeSkyDriveSDK starts the
 * login. A CONNECTED login goes to requestMe, which turns the session into a token string and
 * fetches "me"; on success it replaces any old account, stores the token and hands everything to
 * setResult, which finishes the activity. When there is no network, hasAlertDialog and mPaused let
 * onResume retry or cancel once the activity comes back. The static mAuthClient is shared with
 * logout.
 */
package com.teltario.service.OneDriveAuthenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.OneDriveAuthenticator.client.AuthorizationRequest;
import com.teltario.service.OneDriveAuthenticator.client.LiveAuthClient;
import com.teltario.service.OneDriveAuthenticator.client.LiveAuthException;
import com.teltario.service.OneDriveAuthenticator.client.LiveAuthListener;
import com.teltario.service.OneDriveAuthenticator.client.LiveConnectClient;
import com.teltario.service.OneDriveAuthenticator.client.LiveConnectSession;
import com.teltario.service.OneDriveAuthenticator.client.LiveOperation;
import com.teltario.service.OneDriveAuthenticator.client.LiveOperationException;
import com.teltario.service.OneDriveAuthenticator.client.LiveOperationListener;
import com.teltario.service.OneDriveAuthenticator.client.LiveStatus;

import java.util.Arrays;

import org.json.JSONObject;

public class SDAuthenticatorActivity extends AccountAuthenticatorActivity {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Static so that logout(Context) can reuse the client from the latest sign-in; logout only
     * builds its own client when no sign-in has run in this process.
     */
    private static LiveAuthClient mAuthClient;
    private AccountManager mAccountManager;
    /**
     * Set only when the no-network alert is shown, and cleared by onResume before it retries, so
     * the retry happens at most once per alert.
     */
    private boolean hasAlertDialog = false;
    /**
     * Set on every pause and never cleared. It keeps onResume from acting on the resume that
     * directly follows onCreate.
     */
    private boolean mPaused = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TokenUtils.setRotatable(this, getResources().getBoolean(R.bool.ratatable));

        mAccountManager = AccountManager.get(getBaseContext());
        final Account[] accounts = mAccountManager.getAccountsByType("com.teltario.account.skydriver");
        Boolean refresh = getIntent().getBooleanExtra("REFRESH", false);
        // Sign-in runs when no account of this type exists or the caller passes REFRESH=true. For
        // example, one existing account with no extra finishes at once and shows the one-account
        // toast.
        if (accounts == null || accounts.length <= 0 || refresh) {
            getActionBar().hide();
            repyLogin();
        } else {
            finish();
            Toast.makeText(this, getResources().getString(R.string.onedrive_account_only_one_alert),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without a network the activity stays open behind the alert and waits for onResume or the
     * dialog button.
     */
    private void repyLogin() {
        if (checkWiFiNetwork()) {
            invokeSkyDriveSDK();
        } else {
            TokenUtils.alertWiFiDialog(this, getString(R.string.no_network));
            hasAlertDialog = true;
        }
    }

    @Deprecated
    @Override
    protected Dialog onCreateDialog(int id) {
        // The confirm button calls repyLogin again, so the network is checked afresh on each tap.
        Dialog dialog = new AlertDialog.Builder(this, R.style.ASUSAccount_AlertDailogStyle)
                .setTitle(R.string.asus_account_prefc)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        repyLogin();
                    }
                }).create();
        return dialog;
    }

    private void invokeSkyDriveSDK() {
        // Each sign-in replaces the static client, so a later logout talks to the newest one.
        mAuthClient = new LiveAuthClient(getApplicationContext(), "YOUR_LIVE_CLIENT_ID");
        mAuthClient.login(this, Arrays.asList(Config.SCOPES), new LiveAuthListener() {
            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session,
                    Object userState) {
                // Any status other than CONNECTED ends through setResult(null, null), which
                // finishes without a result bundle.
                if (status == LiveStatus.CONNECTED) {
                    requestMe(session);
                } else {
                    showToast(getString(R.string.signin_failed));
                    Log.e(TAG, "Login did not connect. Status is " + status + ".");
                    setResult(null, null);
                }
            }

            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
                // When the exception or its message is null, nothing is done here and the activity
                // stays open.
                if (exception != null && exception.getMessage() != null) {
                    String uri = exception.getErrorUri();
                    // An error URI containing "desktop.srf" shows the network-invalid alert
                    // instead of finishing.
                    if (uri != null && uri.length() > 0 && uri.contains("desktop.srf")) {
                        TokenUtils.alertNetworkInvalidDialog(SDAuthenticatorActivity.this,
                                getString(R.string.network_invalid));
                    } else {
                        setResult(null, null);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before retrying, so only the first resume after the user left for
        // the no-network dialog retries or cancels.
        if (hasAlertDialog && mPaused) {
            hasAlertDialog = false;
            if (checkWiFiNetwork()) {
                invokeSkyDriveSDK(); // continue to authorize
            } else {
                setResult(null, null); // cancel
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because onResume needs this flag, the retry only runs after the activity has been paused
        // at least once.
        mPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Explicitly stop spinner
        if (AuthorizationRequest.mOAuthDialog != null
                && AuthorizationRequest.mOAuthDialog.isShowing()) {
            AuthorizationRequest.mOAuthDialog.dismiss();
            // The spinner is checked only when the OAuth dialog was still showing.
            if (AuthorizationRequest.mSpinner != null && AuthorizationRequest.mSpinner.isShowing()) {
                AuthorizationRequest.mSpinner.dismiss();
            }
        }
    }

    /**
     * Any active network type counts, not only Wi-Fi, and a connection that is still connecting is
     * accepted too.
     */
    private boolean checkWiFiNetwork() {
        boolean ret = false;
        // check for an active network connection
        ConnectivityManager CM = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = CM.getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting()) {
            ret = true;
        }
        return ret;
    }

    private void requestMe(LiveConnectSession session) {
        final LiveConnectClient connectClient = new LiveConnectClient(session);
        // The expiry is stored as its epoch-millisecond value in text, so getTime() of 1000 gives
        // "1000". The string form of SDResult is the token saved with the account.
        final SDResult sdr = new SDResult(session.getAccessToken(), session.getRefreshToken(),
                "" + session.getExpiresIn().getTime());
        final String authtoken = sdr.toString();
        connectClient.getAsync("me", new LiveOperationListener() {
            @Override
            public void onError(LiveOperationException exception, LiveOperation operation) {
                showToast(getString(R.string.signin_failed));
                // A failure with no message only shows the toast and leaves the activity open.
                if (exception != null && exception.getMessage() != null) {
                    setResult(null, null);
                }
            }

            @Override
            public void onComplete(LiveOperation operation) {
                JSONObject result = operation.getResult();
                // A reply carrying an "error" key counts as a failed sign-in even though the
                // operation completed.
                if (result.has("error")) {
                    showToast(getString(R.string.signin_failed));
                    setResult(null, null);
                } else {
                    try {
                        User user = new User(result);
                        user.getId();

                        String accountName = user.getName();
                        // An empty or missing profile name falls back to the sd_label string, so
                        // the Account always gets a non-empty name.
                        if (accountName == null || accountName.isEmpty()) {
                            accountName = (String) getResources().getString(R.string.sd_label);
                        }
                        Account account = new Account(accountName, "com.teltario.account.skydriver");
                        // Only one account of this type: a sign-in under another name replaces the old one.
                        for (Account old : mAccountManager.getAccountsByType("com.teltario.account.skydriver")) {
                            if (!old.equals(account)) {
                                mAccountManager.removeAccount(old, null, null);
                            }
                        }
                        mAccountManager.addAccountExplicitly(account, null, null);
                        // The token is stored under the token type
                        // com.teltario.service.authentication.sd, separate from the account type.
                        mAccountManager.setAuthToken(account, "com.teltario.service.authentication.sd", authtoken);
                        setResult(accountName, authtoken);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        showToast(getString(R.string.signin_failed));
                        setResult(null, null);
                        return;
                    }
                }
            }
        });
    }

    /**
     * Overloads Activity.setResult. A RESULT_OK intent and an authenticator result are set only
     * when both the name and the token are non-empty; otherwise it only finishes, and the caller
     * gets no account bundle.
     */
    public void setResult(String accountName, String token) {
        if (token != null && token.length() > 0 && accountName != null && accountName.length() > 0) {
            Intent intent = new Intent("com.teltario.accounts.addsd");

            Bundle mResult = new Bundle();
            mResult.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            mResult.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.teltario.account.skydriver");
            mResult.putString(AccountManager.KEY_AUTHTOKEN, token);
            intent.putExtras(mResult);
            setResult(RESULT_OK, intent);

            // The same bundle goes to the authenticator response, which
            // AccountAuthenticatorActivity delivers when finish runs.
            setAccountAuthenticatorResult(mResult);
        }
        finish();
    }

    private void showToast(String msg) {
        Toast error = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        error.show();
    }

    /**
     * The logout outcome is ignored, because both callbacks are empty.
     */
    public static void logout(Context context) {
        if (mAuthClient == null) {
            mAuthClient = new LiveAuthClient(context, "YOUR_LIVE_CLIENT_ID");
        }
        mAuthClient.logout(new LiveAuthListener() {
            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session,
                    Object userState) {
            }

            @Override
            public void onAuthError(LiveAuthException exception, Object userState) {
            }
        });
    }
}
