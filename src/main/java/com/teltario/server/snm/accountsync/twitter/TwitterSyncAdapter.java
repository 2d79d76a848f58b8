/*
 * Base for Twitter sync adapters that keeps the fetched own profile and friend list in protected
 * fields. Subclasses call the two fetch methods, read the fields and then call clearData. Both
 * fetches go through TransitDataManager with source 16 and UserParameters that differ only in
 * their first argument.
 */
package com.teltario.server.snm.accountsync.twitter;

import android.content.Context;

import com.teltario.server.snm.accountsync.SyncAdapter;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.parameters.UserParameters;

import java.util.List;

public abstract class TwitterSyncAdapter extends SyncAdapter {
    private static final String TAG = TwitterSyncAdapter.class.getSimpleName();
    /**
     * Set by syncMyTwitterProfile and never cleared here, so it keeps the last fetched profile.
     */
    protected SocialNetworkUser mMyProfile;
    protected List<SocialNetworkUser> mFriends;
    public TwitterSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }
    protected void clearData()
    {
        // Empties the list in place, so afterwards mFriends is an empty list, not null, until the
        // next fetch replaces it.
        if (mFriends != null)
            mFriends.clear();

    }
    protected void syncMyTwitterProfile() {
        LogUtils.d(TAG, "syncMyTwitterProfile");
        UserParameters userParameter =
                new UserParameters(55, null,
                        -1, -1, -1);
        mMyProfile = TransitDataManager.getUser(
                getContext(),
                16,
                userParameter);
    }
    protected void syncTwitterFriends() {
        LogUtils.d(TAG, "syncTwitterFriends");
        UserParameters userParameter =
                new UserParameters(54, null,
                        -1, -1, -1);
        // Replaces the reference, so a list emptied by clearData is dropped rather than refilled.
        mFriends = TransitDataManager
                .getUsers(getContext(),
                        16,
                        userParameter);
    }
}
