/*
 * Syncs calendar events for the social network account. performSync checks source support,
 * auto-sync settings and login, then creates or refreshes the account's calendar through
 * CalendarManager. networkOperation then requests an event update and blocks on the inherited
 * mNetworkSyncKey until the inherited update listener has queued the result. A successful update
 * refills mEvents, and performSync writes those events to the calendar.
 */
package com.teltario.server.snm.accountsync.facebook;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.teltario.server.snm.accountsync.CalendarManager;
import com.teltario.server.snm.accountsync.SyncAdapter;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.facebook.FacebookDispatcher;
import com.teltario.socialnetwork.model.SocialNetworkException;

import java.util.ArrayList;

public class FacebookCalendarSyncAdapter extends FacebookSyncAdapter {

    private static final String TAG = FacebookCalendarSyncAdapter.class.getSimpleName();

    public FacebookCalendarSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    protected void performSync(Account account, Bundle extras, String authority,
                             ContentProviderClient provider, SyncResult syncResult) {
        LogUtils.d(TAG, "onPerformSync");

        if (SocialNetworkManager.isSourceSupport(1)) {
            if (!isSyncActive(account, authority)) {
                LogUtils.d(TAG, "Sync is not active");
                return;
            }

            // When the user is not logged in, a login is started with no listener and this sync
            // ends without touching the calendar.
            if (!FacebookDispatcher.getInstance(mContext).isLogin("")) {
                FacebookDispatcher.getInstance(mContext).login("", null);
                return;
            }

            CalendarManager.syncCalendar(mContext, account);
            networkOperation();

            // If the update failed, mEvents still holds what an earlier run on this instance
            // loaded, or stays empty, and that is what gets written.
            if (mEvents != null) {
                CalendarManager.syncEvents(mContext, account, mEvents);
            }

            LogUtils.d(TAG, "sync " + account.type + " calendar done");
        }
    }

    private void networkOperation() {
        synchronized (mNetworkSyncKey) {
            // One update request is outstanding; if starting it throws, the counter drops to 0 and
            // the loop runs once without waiting.
            int undone_task_counter = 1;
            boolean flag_updateEvent = false;

            //Start to update datas:
            try {
                mSocialNetworkManager.updateEvent(1, mDataUpdateListener);
            } catch (SocialNetworkException e) {
              undone_task_counter--;
            }

            //Wait for updating to finish
            do {
                if (undone_task_counter > 0) {
                    try {
                    	LogUtils.d(TAG, "calendar wait");
                        // wait releases mNetworkSyncKey, so the listener can queue its result and
                        // notify; on waking, the loop drains everything that was queued.
                        mNetworkSyncKey.wait();
                    } catch (InterruptedException e) {
                    }
                }

                LogUtils.d(TAG, "calendar notify");
                //Parse datas
                ArrayList<SyncAdapter.DataUpdateResult> queue = mDataUpdateListener.queue;
                // Every drained result counts as one finished task, whatever its type. Example:
                // one request and one success callback take the counter from 1 to 0, set the flag,
                // load the events, and end the loop.
                while(queue.size() > 0) {
                    SyncAdapter.DataUpdateResult result = queue.get(0);
                    LogUtils.d(TAG, "do " + result.updateListenerType + " sync.");
                    
                    switch (result.updateListenerType) {
                        case 267: // event update
                            flag_updateEvent = result.success;
                            break;
                    }

                    //remove current result
                    queue.remove(0);

                    //Update has finish one job.
                    undone_task_counter--;
                }

                //Sync facebook events
                if (flag_updateEvent) {
                    syncFacebookEvents();
                    flag_updateEvent = false;
                }
            } while (undone_task_counter > 0);

            // The listener is unregistered while the monitor is still held, once the counter has
            // reached zero.
            mSocialNetworkManager.unregisterListener(mDataUpdateListener);
        }
    }

    @Override
    protected String getAuthority() {
        return CalendarContract.AUTHORITY;
    }

    @Override
    protected String getAccountType() {
        return "com.facebook.auth.login";
    }

    /**
     * Returns true when master auto-sync is off, or when auto-sync is on for this account and
     * authority.
     */
    protected boolean isSyncActive(Account account, String authority) {
        boolean ret = false;
        if (!ContentResolver.getMasterSyncAutomatically()) {
            ret = true;
        }
        if (ContentResolver.getSyncAutomatically(account, authority)) {
            ret = true;
        }
        LogUtils.d(TAG, "isSyncActive= " + ret + ", account=" + account.toString() +
                ", authority=" + authority);
        return ret;
    }
}
