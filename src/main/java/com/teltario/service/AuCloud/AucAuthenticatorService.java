/*
 * The system binds this service to reach the authenticator. onCreate builds a single
 * AucAuthenticator, so every onBind returns the binder of that same instance.
 */
package com.teltario.service.AuCloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hosts the AucAuthenticator for AccountManager. */
public class AucAuthenticatorService extends Service {
    private AucAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new AucAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
