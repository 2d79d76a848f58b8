/*
 * Configures the shared sync-settings screen for Twitter: source type 1, the Twitter account type,
 * no calendar sync, and the Twitter icon and name from resources. On creation it restores the
 * API's sign-in right after the base setup.
 */
package com.teltario.socialnetwork.twitter.ui;

import android.os.Bundle;

import com.teltario.socialnetwork.twitter.R;
import com.teltario.socialnetwork.twitter.api.TwitterApi;
import com.teltario.socialnetwork.ui.SyncSetActivity;
import com.teltario.socialnetwork.util.LogUtils;

public class TwitterSyncSetActivity extends SyncSetActivity
{
    @Override
    public int getSourceType()
    {
        // Same value 1 that TwitterLoginActivity and the SSO failure reports use for Twitter.
        return 1;
    }
    @Override
    public String getOfficialAccount()
    {
        // The official account and the account type use the same string.
        return "com.twitter.android.auth.login";
    }
    @Override
    public String getSNAccountType()
    {
        return "com.twitter.android.auth.login";
    }
    @Override
    public boolean getIsNeedSyncCalendar()
    {
        return false;
    }
    @Override
    public int getSNIconResourceId()
    {
        return R.drawable.sync_auth_icon_twitter;
    }
    @Override
    public String getSNName()
    {
        return getResources().getString(R.string.twitter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d("Twitter", "Sync/onCreate");
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the base screen is set up before the sign-in is restored.
        TwitterApi.getInstance(this).restoreSignin();
    }
    @Override
    protected void onResume() {
        LogUtils.d("Twitter", "Sync/onResume()");
        super.onResume();
    }
    @Override
    protected void onPause() {
        LogUtils.d("Twitter", "Sync/onPause()");
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        LogUtils.d("Twitter", "Sync/onDestroy()");
        super.onDestroy();
    }
}
