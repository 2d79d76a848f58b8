// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves: sends nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /** Drops the hit: there is no analytics service to send it to. */
    public void send(Map<String, String> params) {
    }
}
