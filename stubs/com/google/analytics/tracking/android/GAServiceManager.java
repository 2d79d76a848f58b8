// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves: sends nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager sInstance = new GAServiceManager();
    private int mDispatchPeriod;

    public static GAServiceManager getInstance() {
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        // Only stores the period, which nothing reads. The library dispatches its queued hits at
        // this interval.
        mDispatchPeriod = seconds;
    }
}
