/*
 * onCreate first runs the base Service setup and then builds one ASUSAccountAuthenticator. Every
 * onBind returns the binder of that same instance.
 */
package com.teltario.service.asuscloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hosts ASUSAccountAuthenticator for the account type com.teltario.account.asusservice. */
public class ASUSAccountAuthenticatorService extends Service {
    private ASUSAccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new ASUSAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
