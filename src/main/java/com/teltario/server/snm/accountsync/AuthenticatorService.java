/*
 * Creates one Authenticator per service instance in onCreate and returns its binder from every
 * onBind, so all clients of one instance share it. The empty nested subclasses add no code; each
 * only gives a distinct component name. onCreate runs before onBind, so mAuthenticator is set by
 * the time onBind reads it.
 */
package com.teltario.server.snm.accountsync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the Authenticator for the system's account manager. The manifest declares one subclass
 * per own account type, each with its authenticator xml.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    public static class Plurk extends AuthenticatorService {
    }

    public static class Twitter extends AuthenticatorService {
    }

    public static class SinaWeibo extends AuthenticatorService {
    }

    public static class Linkedin extends AuthenticatorService {
    }

    public static class TencentWeibo extends AuthenticatorService {
    }

    public static class Flickr extends AuthenticatorService {
    }
}
