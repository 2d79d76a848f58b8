/*
 * Each time the service is bound, it gives the platform the binder of a new avatar sync adapter
 * built on the application context.
 */
package com.teltario.server.snm.accountsync.facebook;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FacebookContactsSyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
    	FacebookContactsSyncAdapter syncAdapter = new FacebookContactsSyncAdapter(getApplicationContext(), true);
        return syncAdapter.getSyncAdapterBinder();
    }
}
