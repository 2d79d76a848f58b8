/*
 * Shared base for the source-32 contact adapter. It holds the fetched own profile and friend list
 * between networkOperation and the ContactManager writes in performSync.
 */
package com.teltario.server.snm.accountsync.sinaweibo;

import android.content.Context;

import com.teltario.server.snm.accountsync.SyncAdapter;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.parameters.UserParameters;

import java.util.List;

public abstract class SinaSyncAdapter extends SyncAdapter {

    private static final String TAG = SinaSyncAdapter.class.getSimpleName();

    /**
     * Replaced only by syncMySinaProfile; clearData does not reset it.
     */
    protected SocialNetworkUser mMyProfile;

    protected List<SocialNetworkUser> mFriends;

    public SinaSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Empties the list in place rather than setting the field to null, so later null checks still
     * pass.
     */
    protected void clearData() {
        if (mFriends!=null) mFriends.clear();
    }

    protected void syncMySinaProfile() {
        LogUtils.d(TAG, "syncMySinaProfile");
        // Overwrites the previous profile with whatever TransitDataManager returns for source 32.
        mMyProfile = TransitDataManager.getUser(getContext(),
                32, new UserParameters(55,
                        null, -1, -1, -1));
    }

    protected void syncSinaFriends() {
        LogUtils.d(TAG, "syncSinaFriends");
        // Replaces the list reference, so a list emptied by clearData is discarded here.
        mFriends = TransitDataManager.getUsers(getContext(),
                32, new UserParameters(
                        54, null, -1, -1, -1));
    }
}
