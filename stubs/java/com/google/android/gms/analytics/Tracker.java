// Stand-in for play-services-analytics' Tracker (implementation not served here). Hits are
// built but never sent anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
