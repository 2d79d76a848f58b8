// Stand-in for the Facebook Android SDK 3.x com.facebook.internal.PlatformServiceClient: a request to a
// service of the official Facebook app, answered once through a CompletedListener.
package com.facebook.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class PlatformServiceClient {
    public interface CompletedListener {
        void completed(Bundle result);
    }

    protected final Context context;
    private CompletedListener listener;

    protected PlatformServiceClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setCompletedListener(CompletedListener listener) {
        this.listener = listener;
    }

    /** False when the official app is not installed (its service cannot be bound). */
    public boolean start() {
        try {
            context.getPackageManager().getPackageInfo(NativeProtocol.FACEBOOK_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // The Facebook SDK binds the app's service. Here answer() runs instead, posted to the main
        // looper, and it needs only the package to be installed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle result = answer();
                if (listener != null) listener.completed(result);
            }
        });
        return true;
    }

    /** The service's answer. */
    protected abstract Bundle answer();
}
