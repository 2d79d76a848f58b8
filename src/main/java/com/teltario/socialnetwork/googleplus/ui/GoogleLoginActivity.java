/*
 * Runs one sign-in through the PlusClient callbacks and sends every outcome through mReported, so
 * the static listener hears at most one success or failure. onCreate checks the name and connects.
 * onConnected or onConnectionFailed reports and finishes, and onDestroy reports a cancel only if
 * nothing was reported yet.
 */
package com.teltario.socialnetwork.googleplus.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.common.MultiLoginResult;
import com.teltario.socialnetwork.googleplus.MomentUtil;
import com.teltario.socialnetwork.googleplus.account.AccountSet;
import com.teltario.socialnetwork.util.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;

/**
 * Google sign-in for one device account (extra "key.google.account.name"): connects a PlusClient
 * for it, adds the account with its profile id to the AccountSet and reports the result once,
 * with the account name when the listener is a MultiLoginResult. Leaving the screen before the
 * client answers counts as cancel.
 */
public class GoogleLoginActivity extends Activity implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    private static final String TAG = GoogleLoginActivity.class.getSimpleName();

    /**
     * Static, so every instance shares it and it must be set before the activity starts; nothing
     * here clears it.
     */
    private static LoginListener mLoginListener = null;

    private String mAccountName;
    private PlusClient mPlusClient;
    /**
     * Guards the single report: reportFail sets it before calling out, and onConnected sets it
     * after a success.
     */
    private boolean mReported = false;

    public static void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountName = getIntent().getStringExtra("key.google.account.name");
        if (mAccountName == null) mAccountName = ""; // no name is no account, as an empty one
        LogUtils.d(TAG, "Login from pid " + getIntent().getIntExtra("PID", -1));
        if (TextUtils.isEmpty(mAccountName)) {
            reportFail(57605, "No account name");
            finish();
            return;
        }
        // The activity serves as context, connection callback and failure listener. connect
        // returns at once, and the outcome arrives through those callbacks.
        mPlusClient = new PlusClient.Builder(this, this, this).setActions(MomentUtil.ACTIONS)
                .setAccountName(mAccountName).build();
        mPlusClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Person person = mPlusClient.getCurrentPerson();
        if (person == null || TextUtils.isEmpty(person.getId())) {
            reportFail(57603, "No profile");
        } else {
            // Passes the still-connected client along with the account; nothing here disconnects
            // it.
            AccountSet.get(getApplicationContext()).addNewAccount(mAccountName, person.getId(), mPlusClient);
            if (!mReported && mLoginListener != null) {
                if (mLoginListener instanceof MultiLoginResult) {
                    ((MultiLoginResult) mLoginListener).onLoginSuccess(7, mAccountName, person.getId());
                } else {
                    mLoginListener.onLoginSuccess(7, person.getId());
                }
            }
            // Set even when no listener was told, so the onDestroy that follows finish does not
            // report a cancel.
            mReported = true;
        }
        finish();
    }

    @Override
    public void onDisconnected() {
        LogUtils.d(TAG, "PlusClient disconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        reportFail(57605, "Connection failed: " + result.getErrorCode());
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mPlusClient != null) {
            // Unregistering stops callbacks from reaching a destroyed activity; the client itself
            // is not disconnected here.
            mPlusClient.unregisterConnectionCallbacks(this);
            mPlusClient.unregisterConnectionFailedListener(this);
        }
        // Does nothing after any earlier report. For example, leaving before the client answers
        // sends 57602 to the listener.
        reportFail(57602, "");
        super.onDestroy();
    }

    private void reportFail(int errorCode, String msg) {
        if (mReported) return;
        mReported = true;
        // A null listener fails both the instanceof and the null check, so the failure is dropped
        // but still counts as reported.
        if (mLoginListener instanceof MultiLoginResult) {
            ((MultiLoginResult) mLoginListener).onLoginFail(7, mAccountName, errorCode);
        } else if (mLoginListener != null) {
            mLoginListener.onLoginFail(7, errorCode, msg);
        }
    }
}
