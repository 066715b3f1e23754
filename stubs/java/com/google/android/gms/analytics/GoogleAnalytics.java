// Stand-in for play-services-analytics' GoogleAnalytics (its implementation artifact,
// play-services-analytics-impl, is not served here). Hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * trackingId is ignored, unlike the library.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
