/*
 * Supplies defaults for most AppConfig switches, while a concrete configuration still implements
 * the abstract ones, such as the feature switches, the tab and theme names, the navigation tabs
 * and the page size. The menu defaults to getNavigationTabs and the ticket colour to getThemeName,
 * so overriding either of those also changes the menu or the colour unless that is overridden as
 * well.
 */
package net.synoto.android;

import java.util.ArrayList;

import net.synoto.android.render.TextHolder;
import net.synoto.android.storage.AppData;

/**
 * Default values of the AppConfig switches; an app configuration (ConfigFactory) extends this,
 * gives the rest and overrides what it changes.
 */
public abstract class DefaultAppConfig implements AppConfig {

    /**
     * Because this is true by default, CoreApplication blocks at startup until StyleCacheHolder
     * has loaded the node styles; returning false skips that wait.
     */
    @Override
    public boolean useNodeStyles() {
        return true;
    }

    @Override
    public AppData.Theme getTheme() {
        // The default theme is light.
        return AppData.Theme.LIGHT;
    }

    /**
     * The toolbar offers the same entries as the navigation tabs.
     */
    @Override
    public ArrayList<TextHolder> getMenuItems() {
        return getNavigationTabs();
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public boolean isAppRatingEnabled() {
        return true;
    }

    @Override
    public boolean isScreenLockEnabled() {
        return false;
    }

    @Override
    public boolean isCustomBackgroundEnabled() {
        return true;
    }

    @Override
    public boolean useVoucherColours() {
        return true;
    }

    @Override
    public boolean getTermsAccepted() {
        return false;
    }

    @Override
    public boolean useDynamicBasket() {
        return false;
    }

    @Override
    public boolean hasBucketFooter() {
        return false;
    }

    @Override
    public boolean isPurchasingDisabled() {
        return false;
    }

    @Override
    public boolean clearBasketOnBack() {
        return false;
    }

    @Override
    public boolean shouldFinishAfterAdding() {
        return true;
    }

    @Override
    public boolean isVibrationEnabled() {
        return true;
    }

    /**
     * The type is boxed so a subclass can return null for no limit, while the default caps a
     * bucket at 10 items.
     */
    @Override
    public Integer getMaxBucketItems() {
        return 10;
    }

    /**
     * The quantity limit is a primitive, so unlike the bucket limit it can never be null and
     * always sets a cap, 10 by default.
     */
    @Override
    public int getMaxQuantity() {
        return 10;
    }

    @Override
    public boolean hasServerTimeout() {
        return true;
    }

    @Override
    public boolean isSimilarTicketActivationBlocked() {
        return true;
    }

    @Override
    public boolean useLocaleTimeFormat() {
        return false;
    }

    /**
     * Ticket colour when the pass type does not pick one; it follows the theme name.
     */
    @Override
    public String getTicketColour() {
        return getThemeName();
    }

    @Override
    public boolean isNfcAlertEnabled() {
        return false;
    }

    @Override
    public boolean isExpiryDateEnabled() {
        return true;
    }

    @Override
    public boolean isExpiryDetailsEnabled() {
        return true;
    }

    @Override
    public boolean isCancellationDateEnabled() {
        return true;
    }

    @Override
    public boolean isRoundExpiryDownEnabled() {
        return true;
    }

    @Override
    public boolean isRoundDownPreviousDay() {
        return false;
    }

    @Override
    public boolean showActivationDate() {
        return false;
    }

    @Override
    public boolean hideCountdownDays() {
        return false;
    }

    /**
     * This is off by default, so the user's coordinates are not sent with requests even when the
     * location feature and permission are on.
     */
    @Override
    public boolean isLocationSharingEnabled() {
        return false;
    }

    @Override
    public String getAnalyticsTrackingId() {
        // A setting (analytics_tracking_id); empty turns tracking off.
        return net.synoto.android.locator.AppContextHolder.getContext().getString(net.synoto.lothianbuses.R.string.analytics_tracking_id);
    }

    @Override
    public String getAppsFlyerDevKey() {
        // The default key is empty unless a configuration overrides it.
        return "";
    }
}
