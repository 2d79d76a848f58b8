/*
 * Builds a new FacebookCalendarSyncAdapter with the application context and autoInitialize true on
 * every onBind, and returns its sync binder. No adapter is kept between binds.
 */
package com.teltario.server.snm.accountsync.facebook;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts FacebookCalendarSyncAdapter for the system's sync manager.
 */
public class FacebookCalendarSyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        FacebookCalendarSyncAdapter syncAdapter = new FacebookCalendarSyncAdapter(getApplicationContext(), true);
        return syncAdapter.getSyncAdapterBinder();
    }
}
