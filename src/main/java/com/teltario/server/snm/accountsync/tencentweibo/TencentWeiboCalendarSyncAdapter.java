/*
 * Syncs friends' birthdays for source 64 into the device calendar. performSync calls
 * CalendarManager.syncCalendar and then always runs networkOperation, which requests a friend-list
 * update and waits on mNetworkSyncKey for its result in mDataUpdateListener's queue. A successful
 * result triggers syncTencentWeiboFriendsBirthday. Afterwards the inherited mEvents list, if not
 * null, is written with CalendarManager.syncEvents.
 */
package com.teltario.server.snm.accountsync.tencentweibo;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.teltario.server.snm.accountsync.CalendarManager;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.model.SocialNetworkException;

import java.util.ArrayList;

public class TencentWeiboCalendarSyncAdapter extends TencentWeiboSyncAdapter {

    private static final String TAG = TencentWeiboCalendarSyncAdapter.class
            .getSimpleName();

    public TencentWeiboCalendarSyncAdapter(Context context,
            boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    protected void performSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        // Called by the Android system in response to a request to run the sync
        // adapter.
        LogUtils.d(TAG, "onPerformSync");

        if (SocialNetworkManager.isSourceSupport(64)) {
            // The return value is ignored, so the network step below runs on every sync of a
            // supported source.
            CalendarManager.syncCalendar(mContext, account);

            networkOperation();

            // networkOperation does not reset mEvents, so without a successful birthday fetch this
            // writes what an earlier run left, or nothing while it is null.
            if (mEvents != null) {
                CalendarManager.syncEvents(mContext, account, mEvents);
            }
            LogUtils.d(TAG, "sync Tencent Weibo calendar done");
        }
    }

    /**
     * Holds the mNetworkSyncKey monitor for the whole exchange, as wait() requires. One result is
     * expected. If the user is not logged in or updateFriendList throws, the counter is 0 and the
     * loop makes a single pass without waiting.
     */
    private void networkOperation() {
        synchronized(mNetworkSyncKey) {
            boolean flag_updateFriendList = false;
            int undone_task_counter = 1;

            if(isLogin(64)) {
                try {
                    mSocialNetworkManager.updateFriendList(64, mDataUpdateListener);
                } catch (SocialNetworkException e) {
                    undone_task_counter = 0;
                }
            } else {
                undone_task_counter = 0;
            }
            // Example: after one wake-up the queue holds the friend-list result, the counter goes
            // from 1 to 0 and the loop ends. An interrupt or a wake-up with an empty queue keeps
            // it at 1, so the thread waits again.
            do {
                if(undone_task_counter > 0) {
                    try {
                        LogUtils.d(TAG, "calendar wait");
                        mNetworkSyncKey.wait();
                    } catch (InterruptedException e) {
                    }
                }

                LogUtils.d(TAG, "calendar notify");

                ArrayList<DataUpdateResult> queue = mDataUpdateListener.queue;

                while(queue.size() > 0) {
                    DataUpdateResult result = queue.get(0);

                    // Only type 262 sets the flag; any other result is removed and still counted.
                    switch(result.updateListenerType) {
                        case 262:
                            flag_updateFriendList = result.success;
                            break;
                    }

                    queue.remove(0);
                    --undone_task_counter;
                }

                // A failed result leaves the flag false, so no birthday fetch happens in this run.
                if(flag_updateFriendList) {
                    syncTencentWeiboFriendsBirthday();
                    flag_updateFriendList = false;
                }

            } while(undone_task_counter > 0);
            // Runs on every path before the monitor is released.
            mSocialNetworkManager.unregisterListener(mDataUpdateListener);
        }
    }

    @Override
    protected String getAccountType() {
        return "com.teltario.zenui.account.tencentweibo";
    }

    @Override
    protected String getAuthority() {
        return CalendarContract.AUTHORITY;
    }

}
