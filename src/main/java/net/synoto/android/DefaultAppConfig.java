package net.synoto.android;

import java.util.ArrayList;

import net.synoto.android.render.TextHolder;
import net.synoto.android.storage.AppData;

/**
 * Default values of every AppConfig switch; an app configuration extends this and overrides what
 * it changes.
 */
public class DefaultAppConfig implements AppConfig {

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
    public boolean isTicketsEnabled() {
        return true;
    }

    @Override
    public boolean isVouchersEnabled() {
        return false;
    }

    @Override
    public boolean isNodeCacheEnabled() {
        return true;
    }

    @Override
    public boolean isOfflineModeEnabled() {
        return false;
    }

    @Override
    public boolean isAnalyticsEnabled2() {
        return false;
    }

    @Override
    public boolean isDebugLoggingEnabled2() {
        return false;
    }

    @Override
    public boolean isPushEnabled2() {
        return false;
    }

    @Override
    public boolean isLocationEnabled() {
        return false;
    }

    @Override
    public boolean isCameraEnabled() {
        return false;
    }

    @Override
    public String getDefaultTabName() {
        return "";
    }

    @Override
    public String getThemeName() {
        return "redgray";
    }

    @Override
    public ArrayList<TextHolder> getNavigationTabs() {
        return new ArrayList<>();
    }

    /**
     * Null means no paging.
     */
    @Override
    public Integer getPageSize() {
        return null;
    }

    @Override
    public boolean useNodeStyles() {
        return true;
    }

    @Override
    public AppData.Theme getTheme() {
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

    @Override
    public Integer getMaxBucketItems() {
        return 10;
    }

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

    @Override
    public boolean isLocationSharingEnabled() {
        return false;
    }

    @Override
    public String getAnalyticsTrackingId() {
        return null;
    }

    @Override
    public String getAppsFlyerDevKey() {
        return "";
    }
}
