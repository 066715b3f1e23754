/*
 * Holds the app's session state in static fields shared by the whole process: colours, basket,
 * node lists, flags, preferences and the current ticket. Most values live only in memory and start
 * at fixed defaults. The activated tickets are the exception: they are kept as JSON in
 * PreferenceStore and read back with Gson. Several accessors are aliases: the voucher getters
 * return the cached, recent and favourite node lists, and storeValue and getStoredValue use the
 * in-memory preferences map. The three ticket getters each decrypt the ticket fields through
 * KeyManager and cut one tagged section out of the result. When decryption gives null, they open a
 * recovery dialog on the root activity.
 */
package net.synoto.android.storage;

import android.app.Activity;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.synoto.android.BaseActivity;
import net.synoto.android.comms.ResponseCallback;
import net.synoto.android.crypto.KeyManager;
import net.synoto.android.intents.Callback;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.models.DynamicBasketEntryList;
import net.synoto.android.models.WebPaymentResult;
import net.synoto.android.util.TicketUtils;

/**
 * Local storage for all app data.
 *
 */
public class AppData {

    static {

        // The native library is bound when the class is first initialised, before any field or
        // method here is used, which the two native methods need. If loading fails, the class
        // cannot initialise and every later use of AppData fails.
        System.loadLibrary("native-lib");
    }

    private static boolean debugMode = false;

    private static String headerForegroundColor;
    private static String savedRequestUrl = "";
    /** Node id of the text box last typed into, which scripts read as the control with focus. */
    private static String focusedControlId = null;

    /**
     * These three fields and headerForegroundColor start as null, unlike the string fields set to
     * "", so callers must expect null until they are set.
     */
    private static String headerFontName;
    private static String backgroundColor;
    private static String foregroundColor;
    /**
     * Stays "" until set, and MapMarkerLoader reads it once when it is built.
     */
    private static String apiBaseUrl = "";
    private static String headerBackgroundColor = "";
    private static String basketId = "";
    private static String basketState = "";
    private static String basketStatus = "";
    private static String postbackQuery = "";

    /**
     * Starts at the epoch (time 0), so any real update time compares as later.
     */
    private static Date lastUpdate = new Date((long)0);

    /**
     * Returned live by getLastSyncTimes; callers fill and read it directly.
     */
    private static Map<String, Date> lastSyncTimes = new HashMap<>();
    /**
     * showBarcodeScreen treats the first element as the root activity. The deque must therefore
     * hold a BaseActivity at its head whenever a ticket may fail to decrypt.
     */
    private static ArrayDeque<Activity> activityStack = new ArrayDeque<>();

    private static boolean ticketsAfterLogin = false;
    private static boolean loggedIn = false;
    private static boolean syncPending = false;
    private static boolean locationEnabled = false;
    private static boolean termsAccepted = false;

    private static ResponseCallback callback;
    private static Callback completionCallback;

    private static ArrayList<String> searchHistory = new ArrayList<>();
    /**
     * The getters return these live lists and the clear methods empty them in place, so any list a
     * caller already holds sees the change. setBuckets instead swaps the reference, which leaves
     * earlier references on the old list.
     */
    private static ArrayList<NodeTree> buckets = new ArrayList<>();
    private static HashMap<String, String> stateValues = new HashMap<>();
    private static ArrayList<ContentNode> cachedNodes = new ArrayList<>();
    private static ArrayList<ContentNode> recentNodes = new ArrayList<>();
    private static ArrayList<ContentNode> favouriteNodes = new ArrayList<>();

    /**
     * Kept only in memory, with nothing written to PreferenceStore, so values stored through
     * putPreference or storeValue are gone when the process ends.
     */
    private static Map<String, String> preferences = new HashMap<>();
    private static Map<String, String> savedRequestParams = new HashMap<>();

    private static ContentNode currentNode;
    private static int quantity = 1;

    private static DynamicBasketEntryList basketList = new DynamicBasketEntryList(null);
    private static WebPaymentResult paymentResult = null;

    /**
     * This cached copy is filled only by refreshActivatedTickets. loadActivatedTickets and
     * getTicketTimers read storage and do not update it.
     */
    private static HashMap<String, HashMap<String, String>> activatedTickets = new HashMap<>();

    /**
     * The ticket to decrypt: its RSA-encrypted AES key, nonce and encrypted data (its Security
     * tags), and its name, which is the AES additional data.
     */
    public static String ticketEncryptedKey;
    /**
     * The ticket getters read these fields at call time, so all four must belong to the same
     * ticket before any ticket getter is called.
     */
    public static String ticketNonce;
    public static String ticketEncryptedData;
    public static String ticketName;

    /**
     * Stays null until something assigns it.
     */
    public static String pushToken = null;

    public static DynamicBasketEntryList getBasketList() {

        return basketList;
    }

    public static void setBasketList(DynamicBasketEntryList basketList) {

        AppData.basketList = basketList;
    }

    // Intentionally does nothing.
    public static void setHeaderBackgroundImage(String image) {
    }

    public static String getBasketState() {

        return basketState;
    }

    public static void setBasketState(String basketState) {

        AppData.basketState = basketState;
    }

    public static WebPaymentResult getPaymentResult() {

        return paymentResult;
    }

    public static void setPaymentResult(WebPaymentResult paymentResult) {

        AppData.paymentResult = paymentResult;
    }

    public static HashMap<String, HashMap<String, String>> loadActivatedTickets() {

        final String name = "activated_tickets";
        // PreferenceStore returns "" for a missing key, which is the case the check below catches.
        String data = new PreferenceStore().getString(name);

        // If nothing is stored yet, start from an empty map

        if (data.equals("")) {

            // Serialising an empty map gives "{}", so the first run parses to an empty map instead
            // of nothing.
            Gson gson = new Gson();
            HashMap<String, HashMap<String, String>> activatedTickets = new HashMap<>();
            String jsonToSave = gson.toJson(activatedTickets);

            data = jsonToSave;
        }

        // The anonymous TypeToken subclass keeps the nested generic type, which a plain class
        // literal would lose, so Gson builds inner HashMaps of strings.
        Type typeOfHashMap = new com.google.gson.reflect.TypeToken<HashMap<String, HashMap<String, String>>>(){}.getType();
        Gson gson = new Gson();
        // Each call returns a new map parsed from storage, and changes to it persist only through
        // saveActivatedTickets.
        HashMap<String, HashMap<String, String>> activatedTickets
                = (HashMap<String, HashMap<String, String>>) gson.fromJson(data, typeOfHashMap);

        return activatedTickets;
    }

    public static void saveActivatedTickets(HashMap<String, HashMap<String, String>> tickets) {

        final String name = "activated_tickets";

        Gson gson = new Gson();
        // The whole stored entry is overwritten with this map, so tickets left out of it are
        // dropped.
        String jsonToSave = gson.toJson(tickets);

        new PreferenceStore().putString(name, jsonToSave);
    }

    public static HashMap<String, HashMap<String, String>> refreshActivatedTickets() {

        // Replaces the cached field with a fresh copy, so references to the old map no longer
        // follow it.
        activatedTickets = loadActivatedTickets();

        return activatedTickets;
    }

    /** The postback URI of the last cell tapped; it is sent once as a query and then cleared. */
    public static String getPostbackQuery() {

        return postbackQuery;
    }

    public static void setPostbackQuery(String postbackQuery) {

        AppData.postbackQuery = postbackQuery;
    }

    public static String getBasketId() {

        return basketId;
    }

    public static void setBasketId(String basketId) {

        AppData.basketId = basketId;
    }

    public static String getApiBaseUrl() {

        return apiBaseUrl;
    }

    public static void setApiBaseUrl(String apiBaseUrl) {

        AppData.apiBaseUrl = apiBaseUrl;
    }

    /** The parameters of the request saved with getSavedRequestUrl. */
    public static Map<String, String> getSavedRequestParams() {

        return savedRequestParams;
    }

    public static void setSavedRequestParams(Map<String, String> params) {

        AppData.savedRequestParams = params;
    }

    public static void putPreference(String name, String value) {

        preferences.put(name, value);
    }

    public static String getPreference(String name) {

        // Checking containsKey makes a missing name return "", while a name stored with a null
        // value still returns null.
        if (preferences.containsKey(name)) {

            return preferences.get(name);

        } else {

            return "";
        }
    }
    public static void clearPreferences() {

        preferences.clear();
    }
    public static void removePreference(String name) {

        preferences.remove(name);
    }

    public static Map<String, String> getPreferences() {
        // Returns the live map, so callers' changes act on the store itself.
        return preferences;
    }
    /**
     * Both methods are implemented in the library loaded by the static block.
     */
    public static native String targetHostRootUrl(String start);
    public static native String legacyClientCertificate(int index);
    // Intentionally does nothing.
    public static void setBackgroundImage(String image) {
    }
    /** The saved buckets. */
    public static ArrayList<NodeTree> getBuckets() {
        return buckets;
    }
    public static void setBuckets(ArrayList<NodeTree> buckets) {
        AppData.buckets = buckets;
    }

    public static void clearBuckets() {

        // Empties the list in place, so lists already obtained from getBuckets become empty too.
        buckets.clear();
    }

    public static ArrayList<String> getSearchHistory() {

        // Search history has no setter or clear method, so callers change the returned list
        // directly.
        return searchHistory;
    }

    public static ContentNode getCurrentNode() {

        // Stays null until a node is set.
        return currentNode;
    }

    public static void setCurrentNode(ContentNode currentNode) {

        AppData.currentNode = currentNode;
    }

    public static ArrayList<ContentNode> getCachedNodes() {

        return cachedNodes;
    }

    public static void addCachedNode(ContentNode node) {

        // This and the other add methods append without checking for duplicates, so the same node
        // can appear more than once.
        cachedNodes.add(node);
    }

    public static void clearCachedNodes() {

        cachedNodes.clear();
    }

    public static ArrayList<ContentNode> getRecentNodes() {

        return recentNodes;
    }

    public static void addRecentNode(ContentNode node) {

        recentNodes.add(node);
    }

    public static void clearRecentNodes() {

        recentNodes.clear();
    }

    public static ArrayList<ContentNode> getFavouriteNodes() {

        return favouriteNodes;
    }

    public static void addFavouriteNode(ContentNode node) {

        favouriteNodes.add(node);
    }

    public static void clearFavouriteNodes() {

        favouriteNodes.clear();
    }

    public static ArrayDeque<Activity> getActivityStack() {
        // Returns the live deque, which callers push activities onto and pop from directly.
        return activityStack;
    }

    public static String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public static void setHeaderBackgroundColor(String headerBackgroundColor) {
        AppData.headerBackgroundColor = headerBackgroundColor;
    }

    public static boolean isLocationEnabled() {
        return locationEnabled;
    }

    public static void setLocationEnabled(boolean enabled) {

        locationEnabled = enabled;
    }

    public static String getHeaderFontName() {
        return headerFontName;
    }

    public static void setHeaderFontName(String headerFontName) {
        AppData.headerFontName = headerFontName;
    }

    public static String getHeaderForegroundColor() {
        return headerForegroundColor;
    }

    public static void setHeaderForegroundColor(String headerForegroundColor) {
        AppData.headerForegroundColor = headerForegroundColor;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean loggedIn) {
        AppData.loggedIn = loggedIn;
    }

    public static boolean isSyncPending() {
        return syncPending;
    }

    public static void setSyncPending(boolean syncPending) {
        AppData.syncPending = syncPending;
    }

    /** Set when the sign-in was asked for to reach the tickets, which then open once signed in. */
    public static boolean isTicketsAfterLogin() {

        return ticketsAfterLogin;
    }

    public static void setTicketsAfterLogin(boolean ticketsAfterLogin) {

        AppData.ticketsAfterLogin = ticketsAfterLogin;
    }

    public static Map<String, Date> getLastSyncTimes() {
        return lastSyncTimes;
    }

    public static Date getLastUpdate() {
        return lastUpdate;
    }

    public static void setLastUpdate(Date lastUpdate) {
        AppData.lastUpdate = lastUpdate;
    }

    public static String getBackgroundColor() {
        return backgroundColor;
    }

    public static void setBackgroundColor(String backgroundColor) {
        AppData.backgroundColor = backgroundColor;
    }

    public static String getForegroundColor() {
        return foregroundColor;
    }

    public static void setForegroundColor(String foregroundColor) {
        AppData.foregroundColor = foregroundColor;
    }

    /** Url of a request refused until sign-in, sent again after it; "" when none. */
    public static String getSavedRequestUrl() {
        return savedRequestUrl;
    }

    public static void setSavedRequestUrl(String url) {

        AppData.savedRequestUrl = url;
    }

    /** The scripts' state values, set and read through WebBridge's setStateValue and getStateValue. */
    public static HashMap<String, String> getStateValues() {
        return stateValues;
    }

    public static ResponseCallback getCallback() {
        return callback;
    }

    public static void setCallback(ResponseCallback callback) {
        AppData.callback = callback;
    }

    /** The caller's callback of the latest NavigationEngine request, told when it completes. */
    public static Callback getCompletionCallback() {
        return completionCallback;
    }

    public static void setCompletionCallback(Callback completionCallback) {
        AppData.completionCallback = completionCallback;
    }

    /** Quantity chosen for the next add to the bucket; it starts at 1 and never goes below 1. */
    public static int getQuantity() {
        return quantity;
    }

    public static void setQuantity(int quantity) {
        AppData.quantity = quantity;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        AppData.debugMode = debugMode;
    }

    public static boolean isTermsAccepted() {

        return termsAccepted;
    }

    public static void setTermsAccepted(boolean termsAccepted) {

        AppData.termsAccepted = termsAccepted;
    }

    public static String getFocusedControlId() {

        return focusedControlId;
    }

    public static void setFocusedControlId(String nodeId) {

        AppData.focusedControlId = nodeId;
    }

    public static String getTicketPrivateKey() {

        // Each ticket getter builds and initialises a fresh KeyManager and decrypts the whole
        // ticket again, so reading data, key and logic costs three full decryptions. The RSA step
        // recovers the AES key from ticketEncryptedKey. decryptAes then opens ticketEncryptedData
        // with that key, ticketNonce and ticketName.
        KeyManager keyMgr = new KeyManager(AppContextHolder.getContext());
        keyMgr.initialise();
        String p = keyMgr.decryptRsa(ticketEncryptedKey);
        String ticketData = keyMgr.decryptAes(p, ticketNonce, ticketEncryptedData, ticketName);

        // Extract private key from the decrypted ticket

        if (ticketData != null) {

            // The three marker pairs together imply the layout <root><Tag
            // key="Ticket.Data">D</Tag><Tag key="Ticket.PrivateKey">K</Tag><Tag
            // key="Ticket.Logic">L</Tag></root>, from which this returns K.
            ticketData = TicketUtils.substringBetween(ticketData, "<Tag key=\"Ticket.PrivateKey\">", "</Tag><Tag key=\"Ticket.Logic\">");

            return ticketData;

        } else {

            // A null decryption shows the recovery dialog before returning null, so every caller
            // must handle null and expect the dialog.
            showBarcodeScreen();

            return null;
        }
    }

    public static String getTicketData() {

        KeyManager keyMgr = new KeyManager(AppContextHolder.getContext());
        keyMgr.initialise();
        String p = keyMgr.decryptRsa(ticketEncryptedKey);
        String ticketData = keyMgr.decryptAes(p, ticketNonce, ticketEncryptedData, ticketName);

        // Extract ticket data from the decrypted ticket

        if (ticketData != null) {

            // Returns D from the layout above. The start marker includes "<root>", so the data tag
            // must come first.
            ticketData = TicketUtils.substringBetween(ticketData, "<root><Tag key=\"Ticket.Data\">", "</Tag><Tag key=\"Ticket.PrivateKey\">");

            return ticketData;

        } else {

            showBarcodeScreen();

            return null;
        }
    }

    private static void showBarcodeScreen() {

        // getFirst throws NoSuchElementException on an empty deque, and the cast fails unless the
        // first activity is a BaseActivity.
        BaseActivity rootActivity = (BaseActivity)getActivityStack().getFirst();
        rootActivity.showTicketRecoveryDialog("barcode");
    }

    public static String getTicketLogic() {

        KeyManager keyMgr = new KeyManager(AppContextHolder.getContext());
        keyMgr.initialise();
        String p = keyMgr.decryptRsa(ticketEncryptedKey);
        String ticketData = keyMgr.decryptAes(p, ticketNonce, ticketEncryptedData, ticketName);

        // Extract ticket logic from the decrypted ticket

        if (ticketData != null) {

            // Returns L. The end marker includes "</root>", so the logic tag must come last.
            ticketData = TicketUtils.substringBetween(ticketData, "<Tag key=\"Ticket.Logic\">", "</Tag></root>");

            return ticketData;

        } else {

            showBarcodeScreen();

            return null;
        }
    }

    public static String getBasketStatus() {

        return basketStatus;
    }

    public static void setBasketStatus(String basketStatus) {

        AppData.basketStatus = basketStatus;
    }

    public enum Theme {
        DARK, LIGHT
    }

    /** Unexpired vouchers, as sorted by VoucherFilter.filterValidNodes into the cached nodes. */
    public static ArrayList<ContentNode> getActiveVouchers() {
        // This is the same list object as the cached nodes, so clearing or adding there changes
        // the active vouchers too. The same holds for the next two getters with the recent and
        // favourite lists.
        return getCachedNodes();
    }

    /** Vouchers with no expiry, kept in the recent nodes. */
    public static ArrayList<ContentNode> getAvailableVouchers() {
        return getRecentNodes();
    }

    /** Expired vouchers, kept in the favourite nodes. */
    public static ArrayList<ContentNode> getExpiredVouchers() {
        return getFavouriteNodes();
    }

    public static DynamicBasketEntryList getBasket() {
        // Returns the same object as getBasketList.
        return getBasketList();
    }

    public static String getStoredValue(String name) {
        // Returns "" for names never stored.
        return getPreference(name);
    }

    /** The locally stored ticket timers (activated tickets), keyed by node id. */
    public static HashMap<String, HashMap<String, String>> getTicketTimers() {
        // Reads storage on every call and bypasses the activatedTickets field.
        return loadActivatedTickets();
    }

    public static void saveTicketTimers(HashMap<String, HashMap<String, String>> timers) {
        saveActivatedTickets(timers);
    }

    /** The date vouchers are fetched from, which is the last update. */
    public static Date getVoucherQuery() {
        // Returns the same Date object as getLastUpdate, which is the epoch until set.
        return getLastUpdate();
    }

    /** Bucket id of the current bucket; empty when no bucket is held. */
    public static String getBucketId() {
        // The basket id serves as the bucket id, so setBasketId changes this value too.
        return getBasketId();
    }

    public static void setPostbackUri(String uri) {
        setPostbackQuery(uri);
    }

    private static String postbackStartDate = "";

    /** The saved start date ("startdt") sent once with the next request as a postback. */
    public static String getPostbackStartDate() {
        // Holds "" when no start date is saved.
        return postbackStartDate;
    }

    public static void setPostbackStartDate(String startDate) {
        AppData.postbackStartDate = startDate;
    }

    private static boolean screengrabsAllowed = false;

    /** ClientConfig.AllowScreengrabs of the user node; screen capture stays blocked until it is set. */
    public static boolean isScreengrabsAllowed() {
        // Stays false until set.
        return screengrabsAllowed;
    }

    public static void setScreengrabsAllowed(boolean allowed) {
        AppData.screengrabsAllowed = allowed;
    }

    private static String bucketActionsDisabled = "";

    /** ClientConfig.DisableBucketActions of the user node. */
    public static void setBucketActionsDisabled(String disabled) {
        AppData.bucketActionsDisabled = disabled;
    }

    private static String appLink = "";

    /** An app link waiting to be opened; cleared once it has been dispatched. */
    public static String getAppLink() {
        return appLink;
    }

    public static void setAppLink(String link) {
        AppData.appLink = link;
    }

    private static String refreshState = "";

    public static void setRefreshState(String state) {
        AppData.refreshState = state;
    }

    private static boolean returnToRoot = false;

    /** Set when the screens above the root should close and return to it. */
    public static boolean shouldReturnToRoot() {
        return returnToRoot;
    }

    public static void setReturnToRoot(boolean returnToRoot) {
        AppData.returnToRoot = returnToRoot;
    }

    private static int navigationLevel = 0;

    public static void setNavigationLevel(int level) {
        AppData.navigationLevel = level;
    }

    private static boolean sharingContent = false;

    /** Set while the share chooser is open. */
    public static void setSharingContent(boolean sharing) {
        AppData.sharingContent = sharing;
    }

    /** The purchase button takes the saved header background colour. */
    public static String getButtonColor() {
        // Returns "" until a header background colour is set.
        return getHeaderBackgroundColor();
    }

    public static void storeValue(String name, String value) {
        // Writes to the in-memory preferences map, and getStoredValue reads it back from there.
        putPreference(name, value);
    }
}
