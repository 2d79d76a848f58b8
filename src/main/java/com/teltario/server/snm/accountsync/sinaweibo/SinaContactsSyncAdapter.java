/*
 * Syncs the user's own profile and friend list for source 32 into the device contacts.
 * networkOperation asks the social network manager for both updates and waits on mNetworkSyncKey
 * until two results have come through mDataUpdateListener's queue. For each success it calls a
 * SinaSyncAdapter fetch that fills mMyProfile or mFriends from TransitDataManager. performSync
 * then writes those fields through ContactManager and calls clearData, which empties the friend
 * list.
 */
package com.teltario.server.snm.accountsync.sinaweibo;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.teltario.server.snm.accountsync.ContactManager;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.model.SocialNetworkException;

import java.util.ArrayList;

public class SinaContactsSyncAdapter extends SinaSyncAdapter {

    private static final String TAG = SinaContactsSyncAdapter.class
            .getSimpleName();

    public SinaContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    protected void performSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        // Called by the Android system in response to a request to run the sync
        // adapter.
        LogUtils.d(TAG, "onPerformSync");

        if (SocialNetworkManager.isSourceSupport(32)) {

            networkOperation();

            // mMyProfile is replaced only by syncMySinaProfile and clearData leaves it alone. When
            // no profile result succeeds, this writes the profile kept from an earlier run, if
            // there is one.
            if (mMyProfile != null) {
                ContactManager.syncProfile(mContext, account, mMyProfile);
            }
            LogUtils.d(TAG, "sync " + account.type + " profile done");

            // clearData empties mFriends without nulling it, so after a first sync this check
            // passes even when no friend fetch succeeded, and syncContacts receives an empty list.
            if (mFriends != null) {
                ContactManager.syncContacts(mContext, account, mFriends);
            }
            LogUtils.d(TAG, "sync " + account.type + " contacts done");

            // free memory
            clearData();
        }
    }

    /**
     * Two results are expected. The counter is forced to 0 when the user is not logged in for
     * source 32 or when either request call throws; the loop then drains once without waiting.
     */
    private void networkOperation() {
        synchronized(mNetworkSyncKey) {
            boolean flag_updateFriendList = false;
            boolean flag_updateMyProfile = false;
            int undone_task_counter = 2;

            if(isLogin(32)) {
                try {
                    mSocialNetworkManager.updateMyProfile(32, mDataUpdateListener);
                    mSocialNetworkManager.updateFriendList(32, mDataUpdateListener);
                } catch (SocialNetworkException e) {
                    undone_task_counter = 0;
                }
            } else {
                undone_task_counter = 0;
            }
            // Example: both results are queued before the first wake-up. The inner loop takes the
            // counter from 2 to 0, both flags are set if successful, both fetches run and the
            // do-while ends after one pass.
            do {
                if(undone_task_counter > 0) {
                    try {
                        LogUtils.d(TAG, "contact wait");
                        mNetworkSyncKey.wait();
                    } catch (InterruptedException e) {
                    }
                }

                LogUtils.d(TAG, "contact notify");
                ArrayList<DataUpdateResult> queue = mDataUpdateListener.queue;

                while(queue.size() > 0) {
                    DataUpdateResult result = queue.get(0);

                    // Results of any other type are dropped but still decrement the counter, so
                    // they can end the wait early.
                    switch(result.updateListenerType) {
                        case 257:
                            flag_updateMyProfile = result.success;
                            break;
                        case 262:
                            flag_updateFriendList = result.success;
                            break;
                    }

                    queue.remove(0);
                    --undone_task_counter;
                }

                // The profile fetch runs before the friend fetch when both results arrive in the
                // same pass.
                if(flag_updateMyProfile) {
                    syncMySinaProfile();
                    flag_updateMyProfile = false;
                }

                if(flag_updateFriendList) {
                    syncSinaFriends();
                    flag_updateFriendList = false;
                }

            } while(undone_task_counter > 0);

            // Always reached once the counter is exhausted, before the monitor is released.
            mSocialNetworkManager.unregisterListener(mDataUpdateListener);
        }
    }

    @Override
    protected String getAccountType() {
        return "com.teltario.zenui.account.sinaweibo";
    }

    @Override
    protected String getAuthority() {
        return ContactsContract.AUTHORITY;
    }

}
