/*
 * Ends a login by settling on an account, offering sync choices for it and reporting to the static
 * listener. onCreate looks for the official app's account first and otherwise creates one from the
 * login's user info. With neither, it reports failure, clears mSuccessLogin and finishes before
 * any view is bound. The choices are applied and success is reported in onDestroy, so Done, back
 * or any other close all save them. Subclasses supply the network's identity, its account types
 * and whether calendar sync applies.
 */
package com.teltario.socialnetwork.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;

/**
 * Shown after a network's login. It takes the official app's account when the phone has it, else
 * adds the network's account with the user info the login handed on (extra
 * com.teltario.socialnetwork.data.USER_INFO), lets the user choose contacts and calendar sync,
 * and reports the login to the static listener when it goes away.
 */
public abstract class SyncSetActivity extends AsusColorfulActivity {
    private static final String TAG = SyncSetActivity.class.getSimpleName();

    /**
     * Separate from LoginCallbackActivity's listener; it must be set before this screen starts for
     * the caller to hear the result.
     */
    private static LoginListener mLoginListener = null;

    private Account mAccount = null;
    /**
     * Stays empty when no user info came in, and success is then reported with an empty id.
     */
    private String mUserId = "";
    /**
     * Cleared only on the no-account path; onDestroy relies on it because the checkboxes and
     * mAccount are unset there.
     */
    private boolean mSuccessLogin = true;
    private CheckBox mSyncContacts;
    private CheckBox mSyncCalendar;

    public static void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_sync_activity);

        Bundle userInfo = getIntent().getBundleExtra("com.teltario.socialnetwork.data.USER_INFO");
        if (userInfo != null) {
            mUserId = userInfo.getString("com.teltario.socialnetwork.data.USER_ID", "");
        }
        // A null official type skips the lookup and leaves mAccount null for the next step.
        if (getOfficialAccount() != null) {
            mAccount = AccountUtils.getAccount(this, getOfficialAccount());
        }
        if (mAccount == null && userInfo != null
                && !TextUtils.isEmpty(userInfo.getString("com.teltario.socialnetwork.data.USER_NAME"))) {
            mAccount = new Account(userInfo.getString("com.teltario.socialnetwork.data.USER_NAME"),
                    getSNAccountType());
            // The whole user info Bundle becomes the account's user data, and no password is
            // stored.
            AccountManager.get(this).addAccountExplicitly(mAccount, null, userInfo);
        }
        if (mAccount == null) {
            LogUtils.d(TAG, "No account to set sync for.");
            mSuccessLogin = false;
            if (mLoginListener != null) {
                mLoginListener.onLoginFail(getSourceType(), 57605, "account error");
            }
            finish();
            return;
        }
        initView();
    }

    private void initView() {
        ((ImageView) findViewById(R.id.iv_sns_icon)).setImageResource(getSNIconResourceId());
        ((TextView) findViewById(R.id.tv_sns_title)).setText(getSNName());
        ((TextView) findViewById(R.id.tv_account)).setText(mAccount.name);
        mSyncContacts = (CheckBox) findViewById(R.id.cb_sync_contacts);
        mSyncCalendar = (CheckBox) findViewById(R.id.cb_sync_calendar);
        // When calendar sync does not apply, the box is still bound but its row is hidden below.
        mSyncCalendar.setChecked(getIsNeedSyncCalendar());
        ((TextView) findViewById(R.id.tv_sync_calendar_info)).setText(
                String.format(getString(R.string.sync_calendar_event_info), getSNName()));
        findViewById(R.id.ll_calendar).setVisibility(getIsNeedSyncCalendar() ? View.VISIBLE : View.GONE);
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.title_set_sync);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setsync_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            finish();
        }
        // Returns true for every item, so no menu selection reaches the default handling.
        return true;
    }

    private void setSyncParameter() {
        boolean contacts = mSyncContacts.isChecked();
        // A hidden calendar box never turns calendar sync on, even if it is checked.
        boolean calendar = getIsNeedSyncCalendar() && mSyncCalendar.isChecked();
        SharedPrefUtils.SYNC_SET.storeSyncSettings(this, getSNAccountType(), contacts, calendar, -1L);
        // Turns automatic sync on or off for each provider on this account, matching what was just
        // stored.
        ContentResolver.setSyncAutomatically(mAccount, ContactsContract.AUTHORITY, contacts);
        ContentResolver.setSyncAutomatically(mAccount, CalendarContract.AUTHORITY, calendar);
    }

    @Override
    protected void onDestroy() {
        if (mSuccessLogin) {
            setSyncParameter();
            if (mLoginListener != null) {
                mLoginListener.onLoginSuccess(getSourceType(), mUserId);
            }
        }
        super.onDestroy();
    }

    public abstract int getSourceType();

    /**
     * The official app's account type to look up; null means there is none.
     */
    public abstract String getOfficialAccount();

    public abstract String getSNAccountType();

    public abstract boolean getIsNeedSyncCalendar();

    public abstract int getSNIconResourceId();

    public abstract String getSNName();
}
