/*
 * Fills in the LinkedIn values SyncSetActivity asks for: source type 5, the account type string,
 * the sync icon and display name, no official account and no calendar sync. The lifecycle
 * overrides only log and delegate to the superclass.
 */
package com.teltario.socialnetwork.linkedin.ui;

import android.os.Bundle;

import com.teltario.socialnetwork.linkedin.R;
import com.teltario.socialnetwork.ui.SyncSetActivity;
import com.teltario.socialnetwork.util.LogUtils;

public class LinkedinSyncSetActivity extends SyncSetActivity {

    @Override
    public int getSourceType() {
        // Matches LinkedinUser's mSource and LinkedinLoginActivity's network type.
        return 5;
    }

    @Override
    public String getOfficialAccount() {
        return null;
    }

    @Override
    public String getSNAccountType() {
        return "com.teltario.zenui.account.linkedin";
    }

    @Override
    public boolean getIsNeedSyncCalendar() {
        return false;
    }

    @Override
    public int getSNIconResourceId() {
        return R.drawable.sync_auth_icon_linkedin;
    }

    @Override
    public String getSNName() {
        // Read from resources on each call, so the name follows the current locale.
        return getResources().getString(R.string.linkedin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d("Linkedin", "Sync/onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        LogUtils.d("Linkedin", "Sync/onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogUtils.d("Linkedin", "Sync/onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtils.d("Linkedin", "Sync/onDestroy()");
        super.onDestroy();

    }
}
