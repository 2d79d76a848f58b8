/*
 * Syncs one Twitter account's own profile and friend list into the contacts provider. performSync
 * calls networkOperation, which holds mNetworkSyncKey and does one of two things: if logged in it
 * starts two updates reporting to mDataUpdateListener, otherwise it starts an asynchronous login.
 * It then drains the listener's result queue, waiting on the lock while results are still
 * expected, and on each success fetches data into the inherited mMyProfile or mFriends.
 * performSync writes whatever those fields hold through ContactManager and then calls clearData.
 */
package com.teltario.server.snm.accountsync.twitter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.teltario.server.snm.accountsync.ContactManager;
import com.teltario.server.snm.accountsync.SyncAdapter;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.model.SocialNetworkException;

import java.util.ArrayList;

public class TwitterContactsSyncAdapter extends TwitterSyncAdapter {
    private static final String TAG = TwitterContactsSyncAdapter.class.getSimpleName();
    public TwitterContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Contacts provider authority; the writes go through ContactManager with mContext, not through
     * the provider client passed in.
     */
    @Override
    protected String getAuthority() {
        return "com.android.contacts";
    }

    @Override
    protected String getAccountType() {
        return "com.twitter.android.auth.login";
    }

    /**
     * Does nothing unless isSourceSupport(16) holds. Profile and friends are written only if the
     * network pass filled them in.
     */
    @Override
    protected void performSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        LogUtils.d(TAG, "onPerformSync");
        if (SocialNetworkManager.isSourceSupport(16))
        {
            networkOperation();
            // clearData resets only mFriends, so a profile fetched by an earlier sync is still
            // non-null here and is written again.
            if (mMyProfile != null)
                ContactManager.syncProfile(mContext, account,
                        mMyProfile);
            LogUtils.d(TAG, "sync " + account.type + " profile done");
            if( mFriends != null)
                ContactManager.syncContacts(mContext, account,
                        mFriends);
            LogUtils.d(TAG, "sync " + account.type + " contacts done");
            clearData();
        }
    }

    private void networkOperation() {
        boolean flag_updateMyProfile = false, flag_updateFriendList = false;
        // Results still expected from the listener; each drained queue entry decrements it,
        // whatever its type.
        int undone_task_counter = 0;
        synchronized (mNetworkSyncKey) {
            if (isLogin(16)) {
                try { // record the number of start update task to know how
                      // many result to wait.
                    undone_task_counter += 2;
                    mSocialNetworkManager.updateMyProfile(
                            16,
                            mDataUpdateListener);

                    mSocialNetworkManager.updateFriendList(
                            16,
                            mDataUpdateListener);
                } catch (SocialNetworkException e) {
                    // Back to zero so the loop below drains once and ends instead of blocking in
                    // wait().
                    undone_task_counter = 0;
                }
            } else {
                // The counter stays zero, so this pass only handles results already queued and
                // never waits.
                loginAsynchronous(16);
            }
            // Do-while so the queue is drained at least once even when no update was started.
            do {
                if (undone_task_counter > 0) {
                    try {
                        LogUtils.d(TAG,"contact wait");
                        // wait() releases the lock held by the synchronized block while blocked;
                        // an interrupt is swallowed and the queue is drained as usual.
                        mNetworkSyncKey.wait();
                    } catch (InterruptedException e) {
                    }
                }
                LogUtils.d(TAG,"contact notify");
                ArrayList<SyncAdapter.DataUpdateResult> queue = mDataUpdateListener.queue;
                // Example: entries 257/true and 262/false take the counter from 2 to 0, fetch only
                // the profile and end the loop.
                while (queue.size() > 0) {
                    SyncAdapter.DataUpdateResult result = queue.get(0);
                    switch (result.updateListenerType) {
                        case 257:
                            flag_updateMyProfile = result.success;
                            break;
                        case 262:
                            flag_updateFriendList = result.success;
                            break;
                    }
                    queue.remove(0);
                    undone_task_counter--;
                }
                // Reset so a later iteration fetches again only after a fresh success.
                if (flag_updateMyProfile) {
                    syncMyTwitterProfile();
                    flag_updateMyProfile = false;// reset
                }
                if (flag_updateFriendList) {
                    syncTwitterFriends();
                    flag_updateFriendList = false;// reset
                }

            } while (undone_task_counter > 0);
            mSocialNetworkManager.unregisterListener(mDataUpdateListener);
        }
    }
}
