/*
 * Fetches profile and friend data through TransitDataManager with fixed numeric arguments and
 * keeps it in protected fields for subclasses. syncMyPlurkProfile and syncPlurkFriends each
 * replace their field with a fresh result. syncPlurkFriendsBirthday fetches the friends again,
 * then turns each friend's converted birthday into an event with the inherited birthdayEvent.
 * mEvents is the only list created up front, and it is cleared and refilled in place, so a
 * subclass reference to it stays valid.
 */
package com.teltario.server.snm.accountsync.plurk;

import android.content.Context;

import com.teltario.server.snm.accountsync.SyncAdapter;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.server.snm.utils.TimeUtils;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.parameters.UserParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the last fetched profile, friend list and friends' birthday events for subclasses; the
 * profile and friends stay null until fetched.
 */
public abstract class PlurkSyncAdapter extends SyncAdapter {

    private static final String TAG = PlurkSyncAdapter.class
            .getSimpleName();

    protected List<SocialNetworkUser> mFriends;

    protected SocialNetworkUser mMyProfile;

    protected List<SocialNetworkEvent> mEvents = new ArrayList<SocialNetworkEvent>();

    public PlurkSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Empties the friend list in place; mMyProfile is left unchanged.
     */
    protected void clearData() {
        // mFriends is null until the first fetch has run, so the null check guards the first call.
        if (mFriends != null) {
            mFriends.clear();
        } // if
    } // clearData()

    protected void syncMyPlurkProfile() {
        LogUtils.d(TAG, "syncMyPlurkProfile");

        // The numeric arguments are passed on as they stand. The result replaces any earlier
        // profile.
        mMyProfile = TransitDataManager.getUser(getContext(),
                4, new UserParameters(
                        55,
                        null, -1, -1, -1));
    } // syncMyPlurkProfile()

    protected void syncPlurkFriends() {
        LogUtils.d(TAG, "syncPlurkFriends");

        // Assigns a new list instead of filling the old one, so a list emptied by clearData is
        // dropped here.
        mFriends = TransitDataManager.getUsers(getContext(),
                4, new UserParameters(
                        54,
                        null, -1, -1, -1));
    } // syncPlurkFriends()

    /**
     * Reads the friends again and replaces mEvents with their birthdays.
     */
    protected void syncPlurkFriendsBirthday() {
        LogUtils.d(TAG, "syncPlurkFriendsBirthday");

        syncPlurkFriends();
        // Cleared after the fetch, so old birthdays never mix with new ones. If mFriends is null,
        // mEvents ends up empty.
        mEvents.clear();
        if (mFriends != null) {
            for (SocialNetworkUser friend : mFriends) {
                // The birthday is first converted by TimeUtils. A friend for whom birthdayEvent
                // returns null is skipped, and mEvents keeps the friends' order.
                SocialNetworkEvent event = birthdayEvent(friend,
                        TimeUtils.changePlurkBirthdayFormat(friend.getBirthday()));
                if (event != null) {
                    mEvents.add(event);
                }
            }
        }
    } // syncPlurkFriendsBirthday()
}
