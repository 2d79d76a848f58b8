/*
 * Contacts sync adapter for source 256. It starts the profile and friend-list requests, then
 * blocks on mNetworkSyncKey until the listener has queued a result for each one. Each successful
 * result is loaded through the base class helpers. The profile and friends are then written into
 * contacts through ContactManager, and the friend list is emptied afterwards.
 */
package com.teltario.server.snm.accountsync.linkedin;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.teltario.server.snm.accountsync.ContactManager;
import com.teltario.server.snm.accountsync.SyncAdapter;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.model.SocialNetworkException;

import java.util.ArrayList;

public class LinkedinContactsSyncAdapter extends LinkedinSyncAdapter {

    private static final String TAG = LinkedinContactsSyncAdapter.class
            .getSimpleName();

    public LinkedinContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Does nothing unless source 256 is supported. Profile and friends are each written only when
     * their field is non-null. clearData empties the friend list but leaves mMyProfile as it is.
     */
    @Override
    protected void performSync(Account account,
            Bundle extras,
            String authority,
            ContentProviderClient provider,
            SyncResult syncResult) {
        LogUtils.d(TAG, "onPerformSync");

        if (SocialNetworkManager.isSourceSupport(256)) {
            networkOperation();

            if (mMyProfile != null) {
                ContactManager.syncProfile(mContext, account, mMyProfile);
            } // if

            LogUtils.d(TAG, "sync " + account.type + " profile done");

            if (mFriends != null) {
                ContactManager.syncContacts(mContext, account, mFriends);
            } // if

            LogUtils.d(TAG, "sync " + account.type + " contacts done");

            clearData();
        } // if
    } // performSync(Account, Bundle, String, ContentProviderClient,
      // SyncResult)

    private void networkOperation() {
        synchronized (mNetworkSyncKey) {
            // Counts the requests started whose results are still awaited; the do loop waits until
            // every one of them has been dequeued.
            int undone_task_counter = 0;
            if (isLogin(256)) {
                try {
                    undone_task_counter++;
                    mSocialNetworkManager.updateMyProfile(256, mDataUpdateListener);
                    undone_task_counter++;
                    mSocialNetworkManager.updateFriendList(256, mDataUpdateListener);
                } catch (SocialNetworkException e) {
                    // A failure in either request resets the count to zero, so the loop below
                    // drains the queue once without waiting.
                    undone_task_counter = 0;
                }
            }
            boolean flag_updateMyProfile = false;
            boolean flag_updateFriendList = false;
            do {
                if (undone_task_counter > 0) {
                    try {
                        LogUtils.d(TAG, "contact network sync key wait");
                        // wait() releases mNetworkSyncKey until the listener side calls notify on
                        // the same object; an interrupt is swallowed, and the queue is drained
                        // anyway.
                        mNetworkSyncKey.wait();
                    } catch (InterruptedException e) {
                    }
                }
                LogUtils.d(TAG, "contact notify");
                ArrayList<SyncAdapter.DataUpdateResult> queue = mDataUpdateListener.queue;
                // Every queued entry decrements the count, including types other than 257 and 262.
                // For example, with two requests started, a profile result brings the count to 1,
                // loads the profile and waits again; the friend result then brings it to 0, loads
                // the friends and ends the loop.
                while (queue.size() > 0) {
                    SyncAdapter.DataUpdateResult result = queue.get(0);
                    switch (result.updateListenerType) {
                        case 257: {
                            flag_updateMyProfile = result.success;
                            break;
                        }
                        case 262: {
                            flag_updateFriendList = result.success;
                            break;
                        }
                    }
                    queue.remove(0);
                    undone_task_counter--;
                }
                if (flag_updateMyProfile) {
                    syncMyLinkedinProfile();
                    flag_updateMyProfile = false;
                }
                if (flag_updateFriendList) {
                    syncLinkedinFriends();
                    flag_updateFriendList = false;
                }
            } while (undone_task_counter > 0);
            // Runs after every pass, including when the user is not logged in and no request was
            // made.
            mSocialNetworkManager.unregisterListener(mDataUpdateListener);
        }
    }

    @Override
    protected String getAccountType() {
        return "com.teltario.zenui.account.linkedin";
    } // getAccountType()

    @Override
    protected String getAuthority() {
        return ContactsContract.AUTHORITY;
    } // getAuthority()
}
