/*
 * Adds one Baidu cloud storage account to the device and hands the result back to the Android
 * account manager. onCreate finishes at once if an account of the baidupcs type already exists and
 * the REFRESH extra is not set. Otherwise an info dialog leads, on confirm, to a network check and
 * then to the Baidu authorize dialog. A completed authorization triggers a POST for the logged-in
 * user, and DefaultRequstListener builds a BaiduResult from the access token plus the
 * refresh_token and expires_in kept in mValues, stores it as the new account's auth token and
 * returns it through setResult. Cancel, error, IO failure and null values each call
 * setResult(null, null), which finishes without a result.
 */
package com.teltario.service.BaiduPCS;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.BaiduPCS.client.AccessTokenManager;
import com.teltario.service.BaiduPCS.client.AsyncBaiduRunner;
import com.teltario.service.BaiduPCS.client.Baidu;
import com.teltario.service.BaiduPCS.client.BaiduDialog;
import com.teltario.service.BaiduPCS.client.BaiduDialogError;
import com.teltario.service.BaiduPCS.client.BaiduException;

import java.io.IOException;

public class BaiduAuthenticatorActivity extends AccountAuthenticatorActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Set only when the no-network prompt is shown, so that onResume knows the user is coming back
     * from it.
     */
    private boolean hasAlertDialog = false;
    private Baidu baidu = null;
    private Handler mHandler = null;
    /**
     * Values from the authorize dialog's onComplete, kept so that DefaultRequstListener can later
     * read refresh_token and expires_in; they must be stored before authorizeComplete issues its
     * request.
     */
    Bundle mValues = null;
    private AccountManager mAccountManager;
    public static String mbOauth = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        TokenUtils.setRotatable(this, getResources().getBoolean(R.bool.ratatable));
        mAccountManager = AccountManager.get(getBaseContext());
        Account[] accounts = mAccountManager.getAccountsByType("com.teltario.account.baidupcs");
        boolean refresh = getIntent().getBooleanExtra("REFRESH", false);

        // Only one Baidu account is allowed unless an existing one is being refreshed
        if (accounts != null && accounts.length > 0 && !refresh) {
            finish();
            Toast.makeText(this, getResources().getString(R.string.baidupcs_account_only_one_alert),
                    Toast.LENGTH_LONG).show();
        } else {
            getActionBar().hide();
            showBaiduDialog();
        }
    }

    /**
     * Confirm dismisses the dialog and starts repyLogin. Only the first back-key event (repeat
     * count 0) finishes the activity, and returning false leaves the dialog's own key handling in
     * place.
     */
    private void showBaiduDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ASUSAccount_AlertDailogStyle);
        builder.setTitle(R.string.baidu_alert_title);
        builder.setMessage(R.string.baidu_alert_info);
        builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                repyLogin();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    finish();
                }
                return false;
            }
        });
        builder.create().show();
    }

    /**
     * With a network available, authorization starts at once; otherwise the network prompt is
     * shown and the flag is raised so onResume can retry.
     */
    private void repyLogin() {
        if (checkWiFiNetwork() == true) {
            invokeSkyDriveSDK();
        } else {
            TokenUtils.alertWiFiDialog(this, getString(R.string.no_network));
            hasAlertDialog = true;
        }
    }

    /**
     * A new Baidu client is created on each call and replaces the field, and onDestroy releases
     * only the client held there. Force-login is on and confirm-login is off for the authorize
     * dialog.
     */
    private void invokeSkyDriveSDK() {
        baidu = new Baidu("YOUR_BAIDU_API_KEY", this);
        boolean isForceLogin = true;
        boolean isConfirmLogin = false;
        baidu.authorize(this, isForceLogin, isConfirmLogin, new BaiduDialog.BaiduDialogListener() {

            @Override
            public void onBaiduException(BaiduException arg0) {
            }

            @Override
            public void onCancel() {
                setResult(null, null);
            }

            @Override
            public void onComplete(Bundle values) {
                if (values != null) {
                    // The client is initialised and the dialog values are stored before the user
                    // request is sent, because the listener reads both when the reply arrives.
                    baidu.init(BaiduAuthenticatorActivity.this);
                    mValues = values;
                    authorizeComplete(baidu);
                } else {
                    BaiduAuthenticatorActivity.this.showToast(getString(R.string.auth_stop));
                    Log.e(TAG, "Login did not connect. Status is response is null.");
                    setResult(null, null);
                }
            }

            @Override
            public void onError(BaiduDialogError arg0) {
                setResult(null, null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning from the network settings prompt: retry login or give up
        if (hasAlertDialog) {
            hasAlertDialog = false;
            if (this.checkWiFiNetwork() == true) {
                invokeSkyDriveSDK();
            } else {
                setResult(null, null);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (baidu != null)
            baidu.onDestroy();
    }

    /**
     * Accepts any active network that is connected or connecting, of whatever type; a null active
     * network gives false.
     */
    private boolean checkWiFiNetwork() {
        boolean ret = false;
        ConnectivityManager CM = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = CM.getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting()) {
            ret = true;
        }
        return ret;
    }

    /**
     * A result is set only when both name and token are non-empty: as RESULT_OK with an intent
     * carrying name, type and token, and as the authenticator result bundle. The activity finishes
     * in every case, so setResult(null, null) amounts to a cancel.
     */
    private void setResult(String accountName, String token) {
        if (token != null && token.length() > 0 && accountName != null && accountName.length() > 0) {
            Intent intent = new Intent("com.teltario.accounts.addsd");
            Bundle mResult = new Bundle();
            mResult.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            mResult.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.teltario.account.baidupcs");
            mResult.putString(AccountManager.KEY_AUTHTOKEN, token);
            intent.putExtras(mResult);
            setResult(RESULT_OK, intent);
            setAccountAuthenticatorResult(mResult);
        }
        finish();
    }

    private void showToast(final String msg) {
        Toast error = Toast.makeText(BaiduAuthenticatorActivity.this, msg, Toast.LENGTH_LONG);
        error.show();
    }

    /**
     * Only a non-null response matters to the listener; the response body itself is not parsed.
     */
    private void authorizeComplete(Baidu baidu) {
        AsyncBaiduRunner runner = new AsyncBaiduRunner(baidu);
        runner.request("https://openapi.baidu.com/rest/2.0/passport/users/getLoggedInUser",
                null, "POST", new DefaultRequstListener());
    }

    /**
     * Its callbacks post to mHandler, which was created in onCreate, before they touch the account
     * manager or finish the activity.
     */
    public class DefaultRequstListener implements AsyncBaiduRunner.RequestListener {
        @Override
        public void onBaiduException(BaiduException arg0) {
        }

        @Override
        public void onComplete(final String value) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (value != null) {
                        try {
                            // The name is fixed, which fits the single-account check in onCreate.
                            String accountName = "Baidu Cloud\\ASUS";
                            AccessTokenManager atm = baidu.getAccessTokenManager();
                            String accessToken = atm.getAccessToken();
                            // The string concatenation turns a missing expires_in into the text
                            // "null" rather than a null reference.
                            BaiduResult br = new BaiduResult(accessToken,
                                    mValues.getString("refresh_token", null), mValues.getString("expires_in", null) + "");
                            Account account = new Account(accountName, "com.teltario.account.baidupcs");
                            // The account is added with no password and no user data, and the same
                            // serialized BaiduResult is both stored under the ".bd" token type and
                            // returned as the result.
                            mAccountManager.addAccountExplicitly(account, null, null);
                            mAccountManager.setAuthToken(account, "com.teltario.service.authentication.bd",
                                    br.toString());
                            setResult(accountName, br.toString());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });

        }

        @Override
        public void onIOException(IOException arg0) {
            // An IO failure ends the activity with no result, posted like the success path.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    setResult(null, null);
                }
            });
        }
    }

}
