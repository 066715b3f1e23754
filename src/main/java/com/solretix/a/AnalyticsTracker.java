package com.solretix.a;

import java.util.ArrayList;
import java.util.List;

/**
 * The challenge screen's own event log (not net.synoto.android.tracking.AnalyticsTracker). Events
 * are kept in memory as "category/action" or "category/action/label".
 */
final class AnalyticsTracker {
    /**
     * One log for the whole process, created when the class loads.
     */
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    final List<String> events = new ArrayList<>();

    static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    synchronized void trackEvent(String category, String action, Object label) {
        // A null label leaves the event as "category/action"; any other label is added through its
        // string form.
        this.events.add(category + "/" + action + (label == null ? "" : "/" + label));
    }
}
