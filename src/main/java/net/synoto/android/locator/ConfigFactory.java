/*
 * Builds the app configuration as a DefaultAppConfig subclass whose overrides fix each feature
 * flag and setting. Sign-in, tickets, node cache, offline mode, push, location and camera are on.
 * Guest checkout, wallet, vouchers, analytics and debug logging are off.
 */
package net.synoto.android.locator;

import java.util.ArrayList;

import net.synoto.android.AppConfig;
import net.synoto.android.DefaultAppConfig;
import net.synoto.android.render.TextHolder;

public class ConfigFactory {

	public static AppConfig createConfig() {
		return new DefaultConfig();
	}

	/**
	 * Only the overridden settings change; everything else falls back to DefaultAppConfig.
	 */
	private static class DefaultConfig extends DefaultAppConfig {

		@Override
		public boolean isSignInEnabled() {
			return true;
		}

		@Override
		public boolean isGuestCheckoutEnabled() {
			return false;
		}

		@Override
		public boolean isWalletEnabled() {
			return false;
		}

		@Override
		public String getDefaultTabName() {
			// Looks up the "TicketsAndVouchers" key through the shared Translator, the same key as
			// the second navigation tab, so the default tab name matches that tab's text.
			return DataCacheHolder.getInstance().getString("TicketsAndVouchers");
		}

		@Override
		public boolean isTicketsEnabled() {
			return true;
		}

		@Override
		public boolean isVouchersEnabled() {
			return false;
		}

		@Override
		public String getThemeName() {
			return "redgray";
		}

		@Override
		public ArrayList<TextHolder> getNavigationTabs() {
			ArrayList<TextHolder> textHolders = new ArrayList<>();
			// Tabs appear in insertion order, account first and tickets second, with empty second
			// and third TextHolder values.
			textHolders.add(new TextHolder("MyAccount", "", ""));
			textHolders.add(new TextHolder("TicketsAndVouchers", "", ""));
			return textHolders;
		}

		@Override
		public boolean isNodeCacheEnabled() {
			return true;
		}

		@Override
		public Integer getPageSize() {
			// Twenty items per page.
			return 20;
		}

		@Override
		public boolean isOfflineModeEnabled() {
			return true;
		}

		@Override
		public boolean isAnalyticsEnabled() {
			return false;
		}

		@Override
		public boolean isDebugLoggingEnabled() {
			return false;
		}

		@Override
		public boolean isPushEnabled() {
			return true;
		}

		@Override
		public boolean isLocationEnabled() {
			return true;
		}

		@Override
		public boolean isCameraEnabled() {
			return true;
		}
	}

}
