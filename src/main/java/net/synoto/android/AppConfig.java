package net.synoto.android;

import java.util.ArrayList;

import net.synoto.android.render.TextHolder;
import net.synoto.android.storage.AppData;

/**
 * App-wide feature switches and settings, one method per switch. ConfigFactory.createConfig()
 * supplies the instance; DefaultAppConfig holds the defaults.
 */
public interface AppConfig {

    // Features of the app
    boolean isSignInEnabled();
    /**
     * These switches, like the tab, theme and page size getters below, have no default in
     * DefaultAppConfig. Every configuration must supply them.
     */
    boolean isGuestCheckoutEnabled();
    boolean isWalletEnabled();
    boolean isTicketsEnabled();
    boolean isVouchersEnabled();
    boolean isNodeCacheEnabled();
    boolean isOfflineModeEnabled();
    boolean isAnalyticsEnabled();
    boolean isDebugLoggingEnabled();
    boolean isPushEnabled();
    boolean isLocationEnabled();
    boolean isCameraEnabled();

    String getDefaultTabName();
    String getThemeName();
    ArrayList<TextHolder> getNavigationTabs();
    Integer getPageSize();

    /** Page, cell and app styling comes from node_styles.json (style.StyleCache). */
    boolean useNodeStyles();

    AppData.Theme getTheme();
    ArrayList<TextHolder> getMenuItems();
    boolean isRefreshEnabled();
    boolean isAppRatingEnabled();
    boolean isScreenLockEnabled();
    boolean isCustomBackgroundEnabled();
    boolean useVoucherColours();
    boolean getTermsAccepted();

    // Basket
    /** The basket rides on requests as the JSON "dynamic-basket" instead of per-tree XML buckets. */
    boolean useDynamicBasket();
    boolean hasBucketFooter();
    boolean isPurchasingDisabled();
    boolean clearBasketOnBack();
    boolean shouldFinishAfterAdding();
    boolean isVibrationEnabled();
    /** Most items a bucket may hold; null means no limit is set. */
    Integer getMaxBucketItems();
    /**
     * A plain int, so unlike getMaxBucketItems there is always a limit. The default is 10.
     */
    int getMaxQuantity();

    // Tickets and vouchers
    boolean hasServerTimeout();
    boolean isSimilarTicketActivationBlocked();
    boolean useLocaleTimeFormat();
    String getTicketColour();
    boolean isNfcAlertEnabled();
    boolean isExpiryDateEnabled();
    boolean isExpiryDetailsEnabled();
    boolean isCancellationDateEnabled();
    boolean isRoundExpiryDownEnabled();
    boolean isRoundDownPreviousDay();
    boolean showActivationDate();
    boolean hideCountdownDays();

    // Outside services
    /** The user's location may be sent with requests (c3-userlat/c3-userlong). */
    boolean isLocationSharingEnabled();
    /** Null or empty turns analytics tracking off. */
    String getAnalyticsTrackingId();
    /**
     * Empty in DefaultAppConfig.
     */
    String getAppsFlyerDevKey();
}
