// Stand-in for play-services-analytics' Tracker (implementation not served here). Hits are
// built but never sent anywhere: each is kept in SENT (with the screen name, "&cd"), in order.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /** The hits "sent", oldest first. */
    public static final List<Map<String, String>> SENT = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) hit.put("&cd", screenName);
        SENT.add(hit);
    }
}
