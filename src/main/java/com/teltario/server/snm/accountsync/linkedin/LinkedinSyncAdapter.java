/*
 * Base for source-256 sync adapters that keep the last fetched profile and friend list, which
 * subclasses fill through the two helpers and then read.
 */
package com.teltario.server.snm.accountsync.linkedin;

import android.content.Context;

import com.teltario.server.snm.accountsync.SyncAdapter;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.parameters.UserParameters;

import java.util.List;

public abstract class LinkedinSyncAdapter extends SyncAdapter {

    private static final String TAG = LinkedinSyncAdapter.class
            .getSimpleName();

    protected List<SocialNetworkUser> mFriends;

    protected SocialNetworkUser mMyProfile;

    public LinkedinSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Empties the list in place, so the reference stays non-null; mMyProfile is left as it is.
     */
    protected void clearData() {
        if (mFriends != null) {
            mFriends.clear();
        } // if
    } // clearData()

    protected void syncMyLinkedinProfile() {
        LogUtils.d(TAG, "syncMyLinkedinProfile");

        // Both helpers pass the same trailing arguments (null, -1, -1, -1) and differ only in the
        // first value, 55 here and 54 for friends. Each result replaces the field outright.
        mMyProfile = TransitDataManager.getUser(getContext(),
                256, new UserParameters(
                        55,
                        null, -1, -1, -1));
    } // syncMyLinkedinProfile()

    protected void syncLinkedinFriends() {
        LogUtils.d(TAG, "syncLinkedinFriends");

        mFriends = TransitDataManager.getUsers(getContext(),
                256, new UserParameters(
                        54,
                        null, -1, -1, -1));
    } // syncLinkedinFriends()
}
