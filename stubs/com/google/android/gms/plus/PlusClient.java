/*
 * Stand-in for Google Play services' com.google.android.gms.plus.PlusClient (a sign-in service).
 * connect() succeeds when a "com.google" account of the client's name is on the device
 * (AccountManager), else it fails with SIGN_IN_REQUIRED. The callbacks come later, never inside
 * connect(): on the main thread when connect() was called there, else on a new thread.
 * The profile is made from the account: a numeric id from its name, the name's local part as
 * display name, the name as primary email.
 */
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlusClient implements GooglePlayServicesClient {
    private final Context context;
    private final String accountName;
    private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners =
            new CopyOnWriteArrayList<OnConnectionFailedListener>();
    private volatile boolean connected;
    private volatile boolean connecting;

    PlusClient(Builder builder) {
        context = builder.context;
        accountName = builder.accountName;
        callbacks.add(builder.callbacks);
        failedListeners.add(builder.failedListener);
    }

    public static class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;
        private String accountName;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        /**
         * The actions are dropped. Play services records them as the app activity types the user
         * is asked to allow.
         */
        public Builder setActions(String... actions) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public PlusClient build() {
            return new PlusClient(this);
        }
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        Runnable result = new Runnable() {
            public void run() {
                boolean known = false;
                // Connecting only checks that the account is on the device. No consent screen or
                // Play services connection comes before onConnected.
                for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
                    known |= account.name.equals(accountName);
                }
                connected = known;
                connecting = false;
                if (known) {
                    for (ConnectionCallbacks listener : callbacks) {
                        listener.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(result);
        } else {
            // Play services delivers connection callbacks on the main thread whatever thread
            // called connect(). Here they run on this new thread instead.
            new Thread(result, "PlusClient").start();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public String getAccountName() {
        return accountName;
    }

    /** The signed-in user's profile, or null while not connected. */
    public Person getCurrentPerson() {
        return connected ? new AccountPerson(accountName) : null;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.add(listener);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.remove(listener);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    private static final class AccountPerson implements Person, Person.Image, Person.Emails {
        private final String name;

        AccountPerson(String name) {
            this.name = name;
        }

        public String getId() {
            return String.valueOf(name.toLowerCase(Locale.US).hashCode() & 0xffffffffL);
        }

        public String getDisplayName() {
            int at = name.indexOf('@');
            return at > 0 ? name.substring(0, at) : name;
        }

        public String getNickname() {
            return null;
        }

        public Image getImage() {
            return this;
        }

        public String getUrl() {
            return null;
        }

        public String getBirthday() {
            return null;
        }

        public boolean hasGender() {
            return false;
        }

        public int getGender() {
            return 0;
        }

        public boolean hasPlacesLived() {
            return false;
        }

        public List<PlacesLived> getPlacesLived() {
            return null;
        }

        public boolean hasEmails() {
            return true;
        }

        public List<Emails> getEmails() {
            return Collections.<Emails>singletonList(this);
        }

        public boolean hasPrimary() {
            return true;
        }

        public String getValue() {
            return name;
        }

        public String getAboutMe() {
            return null;
        }
    }
}
