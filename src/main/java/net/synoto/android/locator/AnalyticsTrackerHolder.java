/*
 * Lazily creates one shared AnalyticsTracker, using a lock on the class and a second null check on
 * first use.
 */
package net.synoto.android.locator;

import net.synoto.android.tracking.AnalyticsTracker;

public class AnalyticsTrackerHolder {

	private static AnalyticsTracker instance;

	public static AnalyticsTracker getInstance() {
		if (instance == null) {
			synchronized (AnalyticsTrackerHolder.class) {
				if (instance == null) {
					instance = new AnalyticsTracker();
				}
			}
		}
		return instance;
	}

}
