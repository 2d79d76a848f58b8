/*
 * Builds a new TencentWeiboContactsSyncAdapter with the application context and autoInitialize
 * true on every onBind, and returns its sync binder; nothing is kept between binds.
 */
package com.teltario.server.snm.accountsync.tencentweibo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts TencentWeiboContactsSyncAdapter for the system's sync manager.
 */
public class TencentWeiboContactsSyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        TencentWeiboContactsSyncAdapter syncAdapter = new TencentWeiboContactsSyncAdapter(getApplicationContext(), true);
        return syncAdapter.getSyncAdapterBinder();
    }
}
