/*
 * Builds a new LinkedinContactsSyncAdapter with the application context and autoInitialize true on
 * every onBind, and returns its sync binder. No adapter is kept between binds.
 */
package com.teltario.server.snm.accountsync.linkedin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts LinkedinContactsSyncAdapter for the system's sync manager.
 */
public class LinkedinContactsSyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        LinkedinContactsSyncAdapter syncAdapter = new LinkedinContactsSyncAdapter(getApplicationContext(), true);
        return syncAdapter.getSyncAdapterBinder();
    }
}
