/*
 * Gives the system sync manager the binder of a new TwitterContactsSyncAdapter, built on the
 * application context, each time the service is bound.
 */
package com.teltario.server.snm.accountsync.twitter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts TwitterContactsSyncAdapter for the system's sync manager.
 */
public class TwitterContactsSyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        TwitterContactsSyncAdapter syncAdapter = new TwitterContactsSyncAdapter(getApplicationContext(), true);
        return syncAdapter.getSyncAdapterBinder();
    }
}
