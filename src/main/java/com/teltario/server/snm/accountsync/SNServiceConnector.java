/*
 * Keeps one lazily made instance that binds SocialNetworkManagerService at most once at a time and
 * wraps the binder in a SocialNetworkManager. Callers register through addSNSconnection. Listeners
 * queued while the bind is pending are all told of success in onServiceConnected and then dropped;
 * a bind the system refuses tells only the caller of that attempt. A disconnect clears the manager
 * but keeps mContext, so no new bind is made until release runs. Every field is guarded by the
 * instance lock.
 */
package com.teltario.server.snm.accountsync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.model.SocialNetworkListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One process-wide binding of the sync code to SocialNetworkManagerService (explicit component),
 * handed out as a client SocialNetworkManager. Listeners hear once when the binding succeeds or
 * fails.
 */
public class SNServiceConnector {
    private static final String TAG = SNServiceConnector.class.getSimpleName();
    /**
     * Created on the first getInstance and never cleared, so one binding serves the whole process.
     */
    private static SNServiceConnector sInstance;

    private final List<SocialNetworkListener.OnServiceBoundListener> mListeners =
            new ArrayList<SocialNetworkListener.OnServiceBoundListener>();
    /**
     * The application context of the current binding. Non-null means a bind is pending or made,
     * and it is the guard against binding twice.
     */
    private Context mContext;
    private SocialNetworkManager mSocialNetworkManager;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            List<SocialNetworkListener.OnServiceBoundListener> listeners;
            // The listeners are copied and cleared under the lock, then called outside it, so a
            // listener may call back into this object. One added meanwhile sees the manager
            // already set.
            synchronized (SNServiceConnector.this) {
                mSocialNetworkManager = new SocialNetworkManager(service);
                listeners = new ArrayList<SocialNetworkListener.OnServiceBoundListener>(mListeners);
                mListeners.clear();
            }
            for (SocialNetworkListener.OnServiceBoundListener listener : listeners) {
                listener.onServiceBoundSuccess();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (SNServiceConnector.this) {
                // Listeners are not told of the loss. isConnected stays false until the system
                // reconnects and onServiceConnected runs again, which also notifies any listeners
                // queued in between.
                mSocialNetworkManager = null;
            }
        }
    };

    public static synchronized SNServiceConnector getInstance() {
        if (sInstance == null) {
            sInstance = new SNServiceConnector();
        }
        return sInstance;
    }

    /**
     * Binds the service unless a binding is under way or made. When already connected, the
     * listener hears of it at once only if notifyIfConnected.
     */
    public void addSNSconnection(Context context, SocialNetworkListener.OnServiceBoundListener listener,
            boolean notifyIfConnected) {
        boolean bound;
        synchronized (this) {
            // Already connected: the listener is never queued, and with notifyIfConnected false it
            // hears nothing. Here the callback runs while the lock is held.
            if (mSocialNetworkManager != null) {
                if (notifyIfConnected) {
                    listener.onServiceBoundSuccess();
                }
                return;
            }
            mListeners.add(listener);
            // A bind is already pending, so the listener waits in the queue for
            // onServiceConnected.
            if (mContext != null) {
                return;
            }
            // The application context is kept so the binding does not depend on the caller's own
            // context.
            mContext = context.getApplicationContext();
            Intent intent = new Intent();
            intent.setClassName(mContext, SocialNetworkManagerService.class.getName());
            bound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            // On failure the state is reset, so the next call tries to bind again. Only this
            // listener is removed, and it is told after the lock is released.
            if (!bound) {
                LogUtils.e(TAG, "bind social network service failed");
                mContext = null;
                mListeners.remove(listener);
            }
        }
        if (!bound) {
            listener.onServiceBoundFailed();
        }
    }

    public synchronized boolean isConnected() {
        return mSocialNetworkManager != null;
    }

    public synchronized SocialNetworkManager getSocialNetworkManager() {
        return mSocialNetworkManager;
    }

    /** Unbinds; the next addSNSconnection binds again. */
    public synchronized void release() {
        if (mContext != null) {
            mContext.unbindService(mConnection);
            mContext = null;
        }
        mSocialNetworkManager = null;
        // Listeners still waiting are dropped without any callback.
        mListeners.clear();
    }
}
