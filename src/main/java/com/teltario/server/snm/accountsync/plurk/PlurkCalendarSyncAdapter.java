/*
 * Syncs friends' birthdays for account source 4 into the device calendar. performSync first calls
 * CalendarManager.syncCalendar. Only when that returns false does networkOperation request a
 * friend-list update and block on mNetworkSyncKey until mDataUpdateListener's queue holds the
 * result. On success it calls syncPlurkFriendsBirthday. performSync then hands the inherited
 * mEvents list to CalendarManager.syncEvents.
 */
package com.teltario.server.snm.accountsync.plurk;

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

public class PlurkCalendarSyncAdapter extends PlurkSyncAdapter {

    private static final String TAG = PlurkCalendarSyncAdapter.class
            .getSimpleName();

    public PlurkCalendarSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    protected void performSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        // Called by the Android system in response to a request to run the sync
        // adapter.
        LogUtils.d(TAG, "onPerformSync");

        // When source 4 is not supported, nothing is synced and the done message is not logged.
        if (SocialNetworkManager.isSourceSupport(4)) {
            // If syncCalendar returns true, no network request is made, so syncEvents below gets
            // mEvents as an earlier run left it, or is skipped while it is null.
            if (!CalendarManager.syncCalendar(mContext, account)) {
                networkOperation();
            }
            if (mEvents != null) {
                CalendarManager.syncEvents(mContext, account, mEvents);
            }
            LogUtils.d(TAG, "sync Plurk calendar done");
        }
    }

    /**
     * Holds the mNetworkSyncKey monitor, which wait() requires, and expects one result. The
     * counter drops to 0 when the request cannot be made: when the user is not logged in or when
     * updateFriendList throws. The do-while then drains the queue once without waiting and exits.
     */
    private void networkOperation() {
        synchronized(mNetworkSyncKey) {
            boolean flag_updateFriendList = false;
            int undone_task_counter = 1;

            if(isLogin(4)) {
                try {
                    mSocialNetworkManager.updateFriendList(4, mDataUpdateListener);
                } catch (SocialNetworkException e) {
                    undone_task_counter = 0;
                }
            } else {
                undone_task_counter = 0;
            }

            //reset data
            mEvents = new ArrayList<>();

            // Example: the friend-list result is queued, one pass takes the counter from 1 to 0,
            // the birthday sync runs and the loop ends. A wake-up with an empty queue leaves the
            // counter at 1 and waits again.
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

                    // Results of any other type are still removed and still count as done.
                    switch(result.updateListenerType) {
                        case 262:
                            flag_updateFriendList = result.success;
                            break;
                    }

                    queue.remove(0);
                    --undone_task_counter;
                }

                if(flag_updateFriendList) {
                    syncPlurkFriendsBirthday();
                    flag_updateFriendList = false;
                }

            } while(undone_task_counter > 0);
            // Runs on every path, including the not-logged-in one, before the monitor is released.
            mSocialNetworkManager.unregisterListener(mDataUpdateListener);
        }
    }

    @Override
    protected String getAccountType() {
        return "com.teltario.zenui.account.plurk";
    }

    @Override
    protected String getAuthority() {
        return CalendarContract.AUTHORITY;
    }

}
