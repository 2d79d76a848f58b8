/*
 * Builds a new PlurkCalendarSyncAdapter with the application context and autoInitialize true on
 * every onBind and returns its sync binder; nothing is kept between binds.
 */
package com.teltario.server.snm.accountsync.plurk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts PlurkCalendarSyncAdapter for the system's sync manager.
 */
public class PlurkCalendarSyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        PlurkCalendarSyncAdapter syncAdapter = new PlurkCalendarSyncAdapter(getApplicationContext(), true);
        return syncAdapter.getSyncAdapterBinder();
    }
}
