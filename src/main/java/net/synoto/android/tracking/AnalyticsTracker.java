package net.synoto.android.tracking;

import com.google.android.gms.analytics.d_2;
import com.google.android.gms.analytics.f_2;

import java.util.HashMap;
import java.util.Map;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.storage.PreferenceStore;

public class AnalyticsTracker {

	private f_2 tracker = null;
	private PreferenceStore storage = null;

	public AnalyticsTracker() {
		this(
				ConfigFactory.createConfig().getAnalyticsTrackingId(),
				StorageHolder.getInstance(),
				(ConfigFactory.createConfig().getAnalyticsTrackingId() != null && !ConfigFactory
						.createConfig().getAnalyticsTrackingId().isEmpty()) ? com.google.android.gms.analytics.a_2
						.i(AppContextHolder.getContext()).k(
								ConfigFactory.createConfig().getAnalyticsTrackingId()) : null);
	}

	public AnalyticsTracker(String trackingCode, PreferenceStore preferences,
			f_2 mockTracker) {
		if (trackingCode != null && !trackingCode.isEmpty()) {
			this.tracker = mockTracker;
			this.storage = preferences;
		}
	}

	public void track(ContentNode contentNode) {
		if (tracker != null) {
			if (contentNode.hasTag("GoogleAnalyticsJson")) {
				String analyticsJson = contentNode
						.getTagValue("GoogleAnalyticsJson");

				HashMap<String, String> analyticsMap = (HashMap<String, String>) new d.b_2<HashMap<String, String>>()
						.b(analyticsJson);

				if (analyticsMap.containsKey("Analytics.Type")
						&& analyticsMap.get("Analytics.Type").contentEquals(
								"Screen")) {
					d_2 hit = new d_2();
					if (analyticsMap.containsKey("Analytics.Label")) {
						tracker.D(analyticsMap.get("Analytics.Label"));
					} else {
						tracker.D(contentNode.getName());
					}
					for (Map.Entry<String, String> entry : analyticsMap.entrySet()) {
						if (entry.getKey().startsWith(
								"Analytics.CustomMetric")) {
							try {
								hit.c(Integer.parseInt(entry.getKey().split("_")[1]), Integer.parseInt(entry.getValue()));
							} catch (Exception e) {
								timber.log.Timber.e("Error trying to parse custom metric tag.");
							}
						}
					}
					if (this.storage.getString("AuthHeader").isEmpty()) {
						hit.c(1, 0);
					} else {
						hit.c(1, 1);
					}
					tracker.p(hit.a());
				} else if (analyticsMap.containsKey("Analytics.Type")
						&& analyticsMap.get("Analytics.Type").contentEquals(
								"Event")) {
					com.google.android.gms.analytics.b_2 hit = new com.google.android.gms.analytics.b_2();
					if (analyticsMap.containsKey("Analytics.Label")) {
						hit.g(analyticsMap.get("Analytics.Label"));
					}
					if (analyticsMap.containsKey("Analytics.Action")) {
						hit.e(analyticsMap.get("Analytics.Action"));
					}
					if (analyticsMap.containsKey("Analytics.Category")) {
						hit.f(analyticsMap.get("Analytics.Category"));
					}
					if (analyticsMap.containsKey("Analytics.Value")) {
						hit.h(Long.parseLong(analyticsMap
								.get("Analytics.Value")));
					}
					if (analyticsMap.containsKey("Analytics.SetNonInteraction")) {
						hit.d(Boolean.parseBoolean(analyticsMap
								.get("Analytics.SetNonInteraction")));
					}
					for (Map.Entry<String, String> entry : analyticsMap.entrySet()) {
						if (entry.getKey().startsWith(
								"Analytics.CustomMetric")) {
							hit.c(
									Integer.parseInt(entry.getKey().split("_")[1]),
									Integer.parseInt(entry.getValue()));
						}
					}
					if (this.storage.getString("AuthHeader").isEmpty()) {
						hit.c(1, 0);
					} else {
						hit.c(1, 1);
					}
					tracker.p(hit.a());
				}
			}
		}
	}

}
