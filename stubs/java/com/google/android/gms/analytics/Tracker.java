// Stand-in for the analytics SDK's tracker (the analytics service cannot be had here): it keeps
// and logs the hits it is sent, in order.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    private final String mTrackingId;
    private final List<Map<String, String>> mHits = new ArrayList<>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, mTrackingId + " " + hit);
        mHits.add(Collections.unmodifiableMap(hit));
    }

    public List<Map<String, String>> getHits() {
        return mHits;
    }
}
