/*
 * Base class for the social network's sync adapters that adds an event list. After a successful
 * event update, a subclass calls syncFacebookEvents, which fills mEvents from TransitDataManager,
 * and then reads mEvents.
 */
package com.teltario.server.snm.accountsync.facebook;

import android.content.Context;

import com.teltario.server.snm.accountsync.SyncAdapter;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.model.SocialNetworkEvent;

import java.util.ArrayList;
import java.util.List;

public abstract class FacebookSyncAdapter extends SyncAdapter  {

    private static final String TAG = FacebookSyncAdapter.class.getSimpleName();
    /**
     * Starts empty and is kept across syncs on the same instance.
     */
    protected List<SocialNetworkEvent> mEvents = new ArrayList<SocialNetworkEvent>();

    public FacebookSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    protected void syncFacebookEvents() {
        LogUtils.d(TAG, "syncFacebookEvents");
        // Replaces the events held from any earlier call on the same instance.
        mEvents.clear();
        mEvents.addAll(TransitDataManager.getEvents(mContext, 1));
    }
}
