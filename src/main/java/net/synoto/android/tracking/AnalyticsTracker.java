/*
 * Sends Google Analytics screen or event hits for content nodes. The hit is described by the JSON
 * in a node's "GoogleAnalyticsJson" tag. The no-argument constructor reads the tracking id from
 * config and builds a tracker only when the id is non-empty. The three-argument constructor keeps
 * the tracker and preference store only when the tracking code is non-empty, so without a code
 * track does nothing. track parses the JSON into a string map and lets "Analytics.Type" choose a
 * screen view or an event. It copies label and custom metrics into the hit and always sets custom
 * metric 1 to mark whether a stored AuthHeader exists.
 */
package net.synoto.android.tracking;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.storage.PreferenceStore;

public class AnalyticsTracker {

	/**
	 * Null disables tracking; track checks it before doing anything.
	 */
	private Tracker tracker = null;
	private PreferenceStore storage = null;

	public AnalyticsTracker() {
		// The config is created for each read of the tracking id; GoogleAnalytics is only asked
		// for a tracker when the id is non-empty.
		this(
				ConfigFactory.createConfig().getAnalyticsTrackingId(),
				StorageHolder.getInstance(),
				(ConfigFactory.createConfig().getAnalyticsTrackingId() != null && !ConfigFactory
						.createConfig().getAnalyticsTrackingId().isEmpty()) ? com.google.android.gms.analytics.GoogleAnalytics
						.getInstance(AppContextHolder.getContext()).newTracker(
								ConfigFactory.createConfig().getAnalyticsTrackingId()) : null);
	}

	public AnalyticsTracker(String trackingCode, PreferenceStore preferences,
			Tracker tracker) {
		// With an empty or null code the given tracker and preferences are ignored and both fields
		// stay null.
		if (trackingCode != null && !trackingCode.isEmpty()) {
			this.tracker = tracker;
			this.storage = preferences;
		}
	}

	public void track(ContentNode contentNode) {
		if (tracker != null) {
			if (contentNode.hasTag("GoogleAnalyticsJson")) {
				String analyticsJson = contentNode
						.getTagValue("GoogleAnalyticsJson");

				// The tag's JSON is read as a flat map of strings.
				HashMap<String, String> analyticsMap = new flexjson.JSONDeserializer<HashMap<String, String>>()
						.deserialize(analyticsJson);

				// A missing type, or any type other than "Screen" or "Event", sends nothing.
				if (analyticsMap.containsKey("Analytics.Type")
						&& analyticsMap.get("Analytics.Type").contentEquals(
								"Screen")) {
					HitBuilders.ScreenViewBuilder hit = new HitBuilders.ScreenViewBuilder();
					if (analyticsMap.containsKey("Analytics.Label")) {
						// The screen name is set on the tracker itself, so it also applies to
						// later hits from the same tracker.
						tracker.setScreenName(analyticsMap.get("Analytics.Label"));
					} else {
						tracker.setScreenName(contentNode.getName());
					}
					for (Map.Entry<String, String> entry : analyticsMap.entrySet()) {
						if (entry.getKey().startsWith(
								"Analytics.CustomMetric")) {
							try {
								// The metric index comes after the underscore in the key; e.g.
								// "Analytics.CustomMetric_3" with value "12" sets metric 3 to 12.
								// A key without an index, or a non-numeric part, is logged and
								// skipped.
								hit.setCustomMetric(Integer.parseInt(entry.getKey().split("_")[1]), Integer.parseInt(entry.getValue()));
							} catch (Exception e) {
								timber.log.Timber.e("Error trying to parse custom metric tag.");
							}
						}
					}
					// Runs after the loop, so a custom metric 1 from the JSON is always replaced
					// by the signed-in flag: 0 with no AuthHeader, 1 otherwise.
					if (this.storage.getString("AuthHeader").isEmpty()) {
						hit.setCustomMetric(1, 0);
					} else {
						hit.setCustomMetric(1, 1);
					}
					tracker.send(hit.build());
				} else if (analyticsMap.containsKey("Analytics.Type")
						&& analyticsMap.get("Analytics.Type").contentEquals(
								"Event")) {
					HitBuilders.EventBuilder hit = new HitBuilders.EventBuilder();
					if (analyticsMap.containsKey("Analytics.Label")) {
						hit.setLabel(analyticsMap.get("Analytics.Label"));
					}
					if (analyticsMap.containsKey("Analytics.Action")) {
						hit.setAction(analyticsMap.get("Analytics.Action"));
					}
					if (analyticsMap.containsKey("Analytics.Category")) {
						hit.setCategory(analyticsMap.get("Analytics.Category"));
					}
					if (analyticsMap.containsKey("Analytics.Value")) {
						// The value must be a decimal long, e.g. "5" gives 5.
						hit.setValue(Long.parseLong(analyticsMap
								.get("Analytics.Value")));
					}
					if (analyticsMap.containsKey("Analytics.SetNonInteraction")) {
						// Only "true", in any letter case, gives true; any other text gives false.
						hit.setNonInteraction(Boolean.parseBoolean(analyticsMap
								.get("Analytics.SetNonInteraction")));
					}
					for (Map.Entry<String, String> entry : analyticsMap.entrySet()) {
						if (entry.getKey().startsWith(
								"Analytics.CustomMetric")) {
							try {
								// Same index parsing and error handling as for screen hits.
								hit.setCustomMetric(
										Integer.parseInt(entry.getKey().split("_")[1]),
										Integer.parseInt(entry.getValue()));
							} catch (Exception e) {
								timber.log.Timber.e("Error trying to parse custom metric tag.");
							}
						}
					}
					// As with screen hits, this overrides any metric 1 taken from the JSON.
					if (this.storage.getString("AuthHeader").isEmpty()) {
						hit.setCustomMetric(1, 0);
					} else {
						hit.setCustomMetric(1, 1);
					}
					tracker.send(hit.build());
				}
			}
		}
	}

}
