// Stand-in for a Google Analytics tracker: each hit is written to the device log instead of being
// sent to the analytics service.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, mTrackingId + " " + hit);
    }
}
