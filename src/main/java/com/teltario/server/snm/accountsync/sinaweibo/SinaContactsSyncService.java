/*
 * Builds a new SinaContactsSyncAdapter with the application context and autoInitialize true on
 * every onBind and returns its sync binder; nothing is kept between binds.
 */
package com.teltario.server.snm.accountsync.sinaweibo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts SinaContactsSyncAdapter for the system's sync manager.
 */
public class SinaContactsSyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        SinaContactsSyncAdapter syncAdapter = new SinaContactsSyncAdapter(getApplicationContext(), true);
        return syncAdapter.getSyncAdapterBinder();
    }
}
