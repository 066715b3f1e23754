/*
 * Shows one content node from the shared model as a page of fragments, with its toolbar, drawer,
 * menu and footer. onCreate reads the node id and flags from the launching intent, and
 * setupToolbar runs applyNodeStyle to copy the node's styling and voucher state into fields.
 * onPostCreate and onResume then call clearAllFragments and renderUI, which sorts and expands the
 * children and passes each one to renderNode to pick a fragment type and a container. Fragments
 * added through addFragment and addNodeFragment are tracked in fragmentMap and, when tagged, in
 * collapse sets that toggleCollapse shows or hides together. Handler timers started in onResume
 * and removed in onPause re-fetch vouchers or reload the page; the activity also passes barcode
 * scans and web payment results back.
 */
package net.synoto.android.render;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.synoto.android.BaseActivity;
import net.synoto.android.comms.ConnectivityChecker;
import net.synoto.android.crypto.VoucherClockCheck;
import net.synoto.android.image.DrawableFactory;
import net.synoto.android.intents.Callback;
import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.AnalyticsTrackerHolder;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.LocationHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.locator.PermissionsHolder;
import net.synoto.android.locator.LocationTrackerHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.models.WebPaymentResult;
import net.synoto.android.render.fragments.BucketBarFragment;
import net.synoto.android.render.fragments.CellListFragment;
import net.synoto.android.render.fragments.DatePickerCellFragment;
import net.synoto.android.render.fragments.DropdownCell;
import net.synoto.android.render.fragments.DropdownFragment;
import net.synoto.android.render.fragments.DynamicBasketFragment;
import net.synoto.android.render.fragments.FlashPassFragment;
import net.synoto.android.render.fragments.FormControlFragment;
import net.synoto.android.render.fragments.ImageToggleFragment;
import net.synoto.android.render.fragments.KeyValueFragment;
import net.synoto.android.render.fragments.LabelCell;
import net.synoto.android.render.fragments.MediaImageFragment;
import net.synoto.android.render.fragments.NodeCellFragment;
import net.synoto.android.render.fragments.PurchasableCellFragment;
import net.synoto.android.render.fragments.QuantityPickerFragment;
import net.synoto.android.render.fragments.RootNodeFragment;
import net.synoto.android.render.fragments.TextInputCell;
import net.synoto.android.render.fragments.ToggleCellFragment;
import net.synoto.android.render.fragments.VoucherBarcodeFragment;
import net.synoto.android.render.fragments.VoucherCountdownFragment;
import net.synoto.android.render.fragments.VoucherFragment;
import net.synoto.android.render.image.BarcodeRenderer;
import net.synoto.android.storage.AppData;
import net.synoto.android.utility.permissions.CameraPermissionCallback;
import net.synoto.android.util.AssetReader;
import net.synoto.android.util.DateUtils;
import net.synoto.android.util.DisplayUtils;
import net.synoto.android.util.TicketUtils;
import net.synoto.lothianbuses.R;

/**
 * onCreate pushes each instance onto AppData's activity stack, and a root instance empties that
 * stack first. onPause pops a non-root instance when it is finishing, so the stack holds the chain
 * of pages back to the root.
 */
public class BrowserActivity extends BaseActivity {

    /**
     * Set from the "NodeID" extra and replaced by reloadNode. renderUI, loadIteratorNodes,
     * renderBottomSheet and updateHeader look up the model with whatever value it holds when they
     * run.
     */
    private String              nodeId;
    /**
     * Built once in onCreate and used for every server round trip this page starts: refreshes,
     * voucher fetches, logins, queries and the voucher-opened flag.
     */
    private NavigationEngine    browserController;

    private DrawerLayout        drawerLayout;

    private View bottomContainer;
    private Toolbar mToolbar;
    private ScrollView mainScroll;
    private ActionBarDrawerToggle mDrawerToggle;

    private String mToolbarTitle;

    private NodeTabsAdapter tabPagerAdapter;

    /**
     * Filled from the node's Bucket.ID tag in applyNodeStyle. It is the fragmentMap key of the
     * bucket bar and the id that updateBottomContainerVisibility looks for among the saved
     * buckets.
     */
    public String bucketId = "";
    public BucketBarFragment bucketFragment = null;
    /**
     * Starts true and is only ever set to false, so once updateBottomContainerVisibility decides
     * to show the footer it never hides it again during this activity's life.
     */
    private boolean hideBottomContainer = true;

    private String refreshLabel;
    private String ticketsLabel;
    private String homeLabel;
    private String accountLabel;
    private String languageLabel;
    private String scanLabel;

    /**
     * Created, together with refreshRunnable, only when the node has a positive
     * Style.Page.RefreshUIInterval; otherwise both stay null and the null checks in onResume and
     * onPause skip them.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;

    /**
     * renderUI and renderAutoComplete re-read this from the model, so after reloadNode it refers
     * to the new page's node. The swipe callback, the voucher refresher and the menu read it at
     * the time they run.
     */
    public ContentNode currentNode;
    /**
     * Taken from the "RootActivity" extra. It decides whether the activity stack is cleared,
     * whether the drawer and header image are used, whether the rating prompt can appear and how
     * logout and home behave.
     */
    private boolean rootActivity;

    private Handler idleHandler;
    private Runnable idleRunnable;

    /**
     * Shared with registerCollapsible, which queues show or hide on whatever transaction is stored
     * here. addFragment and addNodeFragment therefore begin it before registering and commit it
     * afterwards. applyCollapseState overwrites it with its own transaction, and onPause sets it
     * to null.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * Keyed by node id. Label copies use the id plus "_extra" so they do not replace the entry for
     * the control they label. A second put under the same key replaces the entry, and only
     * fragments listed here are removed by clearAllFragments.
     */
    private Map<String,Fragment> fragmentMap = new HashMap<>();

    private ArrayList<VoucherBarcodeFragment> barcodeFragments = new ArrayList<>();

    private SwipeRefreshLayout  swipeRefresh;

    private boolean isVoucher = false;
    private Handler voucherRefreshHandler;
    private Runnable voucherRefresher;

    /**
     * addNodeToLayout appends nodes sent to the pinned top row or to the footer. renderUI shows
     * the pinned row or re-checks the footer when these lists are non-empty, and onBackPressed
     * scans footerNodes for a basket.
     */
    private ArrayList<ContentNode> pinnedNodes = new ArrayList<>();
    private ArrayList<ContentNode> footerNodes = new ArrayList<>();
    private ArrayList<ContentNode> contextItems = new ArrayList<>();
    private FlexboxLayout pinnedRow = null;
    /**
     * True when any direct child carries Style.Page.Drawer. It controls whether a root page
     * unlocks the drawer, keeps its navigation icon and opens the drawer from the home button.
     */
    private boolean hasDrawer = false;
    /**
     * First entry of the expanded, sorted child list, set in renderUI before any renderNode call.
     * renderNode checks its type in the context-item branch.
     */
    private ContentNode firstNode;
    /**
     * Works as a hidden parameter to renderNode: renderUI and renderAutoComplete set it for each
     * node just before rendering it, and the label branches read it to decide whether to add a
     * separate label cell.
     */
    private boolean hideLabels = true;

    private boolean hasBucket = false;
    private String bucketName   = "";

    /**
     * Styling captured by applyNodeStyle, and by applyVoucherColours for the two body colours,
     * then read by updateHeader. An empty string means no value: updateHeader then falls back to
     * AppData or the theme for the header colours and skips the other fields.
     */
    private String backgroundColor = "";
    private String backgroundImage = "";
    private String foregroundColor = "";
    private String headerBackgroundColor = "";
    private String headerFontName = "";
    private String headerFontSize = "";
    private String headerText = "";
    private String headerForeground = "";
    private String headerImage = "";
    private String headerBackgroundImage = "";

    /**
     * Both are set together for nodes tagged DisableUpdate and for vouchers. updateDisabled
     * removes the refresh menu item, and swipeDisabled keeps scrollListener from re-enabling
     * pull-to-refresh.
     */
    private boolean updateDisabled      = false;
    private boolean swipeDisabled       = false;

    /**
     * Per collapse set id, the fragments that start visible (shown) and the fragments that start
     * hidden (hidden). toggleCollapse flips the two groups in opposite directions.
     */
    private HashMap<String, ArrayList<Fragment>> hiddenCollapsibles = new HashMap<>();
    private HashMap<String, ArrayList<Fragment>> shownCollapsibles = new HashMap<>();
    /**
     * Current state of each collapse set id. registerCollapseSet seeds it from the first node seen
     * for that set, and toggleCollapse flips it.
     */
    private HashMap<String, Boolean> collapseStates = new HashMap<>();

    /**
     * Fragments whose node has Style.Cell.AutoCompleteChildID. renderAutoComplete removes these
     * before re-rendering the matching nodes.
     */
    private ArrayList<Fragment> autoCompleteFragments = new ArrayList<>();

    /**
     * Handler given to launchBarcodeScanner. onActivityResult sends it an empty message after a
     * scan, and the receiver then reads scanResult or scanCancelled from this activity.
     */
    private Handler scanResultHandler;
    public String scanResult = "";
    public boolean scanCancelled = false;

    /**
     * Order matters here: the strings and layout must be loaded before findViewById and the menu,
     * the node must be read before the refresh and touch listeners can use it, and context items
     * and hasDrawer must be gathered before setupToolbar so the toolbar and menu see them.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Load reusable strings
        loadStrings();

        // Keep the screen on unless screen locking is enabled
        if (!ConfigFactory.createConfig().isScreenLockEnabled() && !AppData.isTermsAccepted()) {
            // Runs only when screen locking is off and the terms have not yet been accepted; if
            // either is true the default screen timeout stays in place.
            keepScreenOn();
        }

        // Every findViewById below, including those inside setupToolbar, depends on this layout
        // being set first.
        setContentView(R.layout.layout_main);

        browserController = new NavigationEngine(this);

        // Clear out any previous content
        clearFragmentMap(hiddenCollapsibles);
        // Collapse sets and their states start empty, so toggleCollapse can only act on fragments
        // registered by this page.
        clearFragmentMap(shownCollapsibles);
        collapseStates.clear();

        mainScroll = (ScrollView) findViewById(R.id.mainListLayout);

        // Get the node ID
        Intent intent = getIntent();
        // A missing extra leaves nodeId null. Every later model lookup for this page then uses
        // null.
        nodeId = intent.getStringExtra("NodeID");

        // Handle targetted nodes.
        boolean hasTicketViewer     = intent.getBooleanExtra("TicketWalletViewOption", false);
        boolean ticketWalletActive  = intent.getBooleanExtra("TicketWalletViewActive", false);
        boolean forceLogout         = intent.getBooleanExtra("force_logout", false);
        // The ticket viewer prompt is turned off below for root pages, whatever the
        // TicketWalletViewOption extra says.
        rootActivity                = intent.getBooleanExtra("RootActivity", false);

        if (rootActivity) {

            // Asks the permissions holder to show its rationale only when the launching intent
            // requests it.
            if (intent.getBooleanExtra("show_permission_rationale", false))
                PermissionsHolder.getInstance().showPermissionRationale(this);

            hasTicketViewer = false;
        }

        timber.log.Timber.d("Activity is root: %s", Boolean.toString(rootActivity));

        // SwipeRefreshLayout
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refresher);

        // Get the node and it's children
        currentNode = ModelHolder.getInstance().getNode(nodeId);

        // Set up a refresh action
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The login page and voucher pages never fetch on pull-to-refresh; the spinner is
                // stopped straight away.
                if (currentNode.getNodeId().equalsIgnoreCase("login_root") || isVoucher) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    // When the fetch completes, the spinner stops, the content view is
                    // invalidated, the refresh state is reset, and the page is rebuilt from the
                    // model for the same node id.
                    Callback refreshCallback = new Callback() {
                        @Override
                        public void onComplete() {
                            swipeRefresh.setRefreshing(false);
                            getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
                            AppData.setRefreshState("");
                            clearAllFragments();
                            reloadNode(currentNode.getNodeId());
                        }
                    };
                    // The rebuild happens only inside the callback, after refreshNode finishes, so
                    // the page is not re-rendered from stale model data.
                    browserController.refreshNode(currentNode, refreshCallback);
                }
            }
        });

        // Listen for when scrollview is scrolled to top
        mainScroll.setOnTouchListener(new View.OnTouchListener() {
            // Kept so the scroll listener is added once per live tree observer instead of once per
            // touch.
            private ViewTreeObserver observer;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A live observer already holds scrollListener, so the touch is let through. A
                // dead one is detached and the current observer is fetched and registered below.
                if( observer != null )
                {
                    if( observer.isAlive() )
                    {
                        return false;
                    }
                    else
                    {
                        observer.removeOnScrollChangedListener( scrollListener );
                    }
                }

                observer = mainScroll.getViewTreeObserver();
                observer.addOnScrollChangedListener(scrollListener);
                // Returning false leaves the touch unconsumed, so the scroll view still scrolls
                // normally.
                return false;
            }
        });

        // Check for context items and has drawer
        ArrayList<ContentNode> list = ModelHolder.getInstance().getChildren(nodeId);
        // Context items become options-menu entries in onCreateOptionsMenu; they are collected
        // here before setupToolbar so the first menu build already includes them.
        for (ContentNode node : list) {
            if (node.getType().equalsIgnoreCase("Node.FormControls.ContextItem"))
                contextItems.add(node);
        }
        // Any child tagged Style.Page.Drawer is enough; the loop stops at the first match.
        for (ContentNode node : list) {
            if (node.hasTags() && node.hasTag("Style.Page.Drawer")) {
                hasDrawer = true;
                break;
            }
        }

        // Force logout
        if (forceLogout) logout();

        // Set up the menu and title
        setupToolbar();

        // Offer the ticket viewer option
        if (hasTicketViewer) {
            // Offered only for non-root pages whose intent sets TicketWalletViewOption, because
            // root pages reset hasTicketViewer above.
            final AlertDialog dialog;
            dialog = new AlertDialog.Builder(this).create();

            dialog.setTitle(DataCacheHolder.getInstance().getString("TicketsDownloadedTitle"));
            dialog.setMessage(DataCacheHolder.getInstance().getString("TicketsDownloadedQuery"));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, DataCacheHolder.getInstance().getString("TicketsDownloadedYes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent intent = new Intent(BrowserActivity.this, TicketMainActivity.class);
                    // CHECK_NEW_TICKETS is passed as the string "true", not a boolean. DEFAULT_TAB
                    // "available" is added only when the wallet was not already active.
                    intent.putExtra("CHECK_NEW_TICKETS", "true");

                    if (!ticketWalletActive)
                        intent.putExtra("DEFAULT_TAB", "available");

                    startActivity(intent);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, DataCacheHolder.getInstance().getString("TicketsDownloadedNo"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }

        // A root page with a stored auth header fetches vouchers straight away; when they arrive,
        // refreshIterators swaps the voucher lists in place instead of rebuilding the whole page.
        if (rootActivity && !StorageHolder.getInstance().getString("AuthHeader").isEmpty()) {
            Callback authCallback = new Callback() {
                @Override
                public void onComplete() {
                    AppData.setRefreshState("");
                    refreshIterators();
                }
            };

            browserController.fetchVouchers(AppData.getVoucherQuery(), authCallback, true);
        }

        // The soft keyboard stays hidden when the page opens, even when a text input cell is
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Register the current node
        AnalyticsTrackerHolder.getInstance().track(currentNode);

        // A new root page starts a fresh stack, so earlier pages are no longer tracked before this
        // one is pushed.
        if (rootActivity)
            AppData.getActivityStack().clear();

        AppData.getActivityStack().push(this);

        String appLink = AppData.getAppLink();

        // A pending app link is cleared before it is dispatched so it runs only once. This page
        // then finishes at once, leaving the dispatched request to decide what is shown next.
        if (!appLink.equalsIgnoreCase("")) {

            AppData.setAppLink("");

            Map<String, String> parameters = new HashMap<>();
            parameters.put("InitType", "AppLink");
            parameters.put("URL", appLink);
            parameters.put("ContextNodeID", "");
            parameters.put("ProgressCaption", "Please wait a moment");
            browserController.dispatchRequest(null, parameters);
            finish();
        }
    }

    /**
     * Used for fragments not tied to a node, such as the bucket bar; registerCollapsible reads the
     * node id from the fragment's arguments, so those arguments must be set before this call.
     */
    private void addFragment(Fragment fragment, int viewId, String tag) {

        // Must be begun before registerCollapsible, which queues show or hide on this same field.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        registerCollapsible(fragment, null);
        fragmentTransaction.add(viewId, fragment);
        fragmentTransaction.commit();
        fragmentMap.put(tag, fragment);
    }

    /**
     * The fragment is stored under the node's id, so one node id maps to at most one fragment.
     * Nodes tagged for auto-complete are also listed so renderAutoComplete can remove them later.
     */
    private void addNodeFragment(Fragment fragment, int viewId, ContentNode node) {

        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        registerCollapsible(fragment, node);
        fragmentTransaction.add(viewId, fragment);
        fragmentTransaction.commit();
        fragmentMap.put(node.getNodeId(), fragment);

        if (node.hasTag("Style.Cell.AutoCompleteChildID")) {
            autoCompleteFragments.add(fragment);
        }
    }

    /**
     * Decides whether the footer container appears and, when it does, places the main list above
     * it. Without a bucket footer in the config the container is always eligible. With one, it is
     * eligible only if no buckets are saved or the current bucket has items.
     */
    private void updateBottomContainerVisibility() {

        boolean showContainer = true;

        if (ConfigFactory.createConfig().hasBucketFooter()) {
            ArrayList<NodeTree> trees = AppData.getBuckets();
            // With no saved buckets the check is skipped and showContainer stays true.
            if (trees.size() > 0) {
                // Only show the container when the current bucket has items
                showContainer = false;
                for (NodeTree tree : trees) {
                    if (tree.getId().equals(bucketId) && tree.getItemCount() > 0) {
                        showContainer = true;
                        break;
                    }
                }
            }
        }

        // Only clears the hide flag and never sets it again, so a later call that finds an empty
        // bucket does not hide a footer that is already shown.
        if (showContainer) {
            hideBottomContainer = false;
        }

        // Showing/hiding footer...
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.tabListParentLayout);

        if (bottomContainer != null) {
            // The footer is changed only while the tab area is not visible; once renderTabs has
            // shown the tabs, the footer is left as it is.
            if (layout != null && layout.getVisibility() != View.VISIBLE) {

                if (!hideBottomContainer)
                    bottomContainer.setVisibility(View.VISIBLE);

                View view = findViewById(R.id.mainListLayout);
                if (view != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    // Adds a layout rule to the main list's existing parameters so the list ends
                    // above the footer; no request to lay out again is made here.
                    params.addRule(RelativeLayout.ABOVE, R.id.bottom_scroll_container);
                }
            }
        }
    }

    /**
     * Returns true on a launch when app rating is enabled, the user has not chosen to stop the
     * prompts, and more than five days have passed since the first launch. Each of those launches
     * also advances the stored counter.
     */
    private boolean shouldShowRating() {

        boolean show = false;

        if (ConfigFactory.createConfig().isAppRatingEnabled()) {

            if (!StorageHolder.getInstance().getBoolean("suppress_app_rating")) {

                long now = System.currentTimeMillis();
                // The offset 432,000,000 ms is five days (5 × 86,400,000 ms) added to the stored
                // first-launch time.
                long launchTime = StorageHolder.getInstance().getLong("app_first_launch_timestamp");

                //Check time elapsed since launch time
                if (now > launchTime + 432000000L) {

                    //Increment the launch count. We only actually show the dialog on every N launches.
                    int launchCount = StorageHolder.getInstance().getInt("app_rate_launch_counter");

                    // A counter of 0 or below shows the prompt and is stored as 1; counters 1 to 4
                    // only count up; 5 shows it and stores 6; after that 10, 15 and so on show it
                    // again.
                    if (launchCount <= 0 || launchCount % 5 == 0) {
                        show = true;
                    }

                    //Increment the launch counter
                    if (launchCount <= 0) {
                        StorageHolder.getInstance().putInt("app_rate_launch_counter", 1);
                    } else {
                        StorageHolder.getInstance().putInt("app_rate_launch_counter", launchCount + 1);
                    }
                }
            }
        }

        return show;
    }

    /**
     * Empties every fragment list in the map before clearing the map, so any other holder of those
     * same list objects also sees them empty.
     */
    private void clearFragmentMap(HashMap map) {

        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {

            Map.Entry pair = (Map.Entry) it.next();
            ArrayList<Fragment> fragArray = (ArrayList<Fragment>) pair.getValue();

            if (fragArray != null)
                fragArray.clear();
        }
        map.clear();
    }

    /**
     * Removes every tracked fragment in one transaction and resets the collapse sets and states.
     * commitAllowingStateLoss lets this run after the activity state has been saved, as it can
     * from refresh callbacks.
     */
    public void clearAllFragments() {

        timber.log.Timber.d("clearAllFragmentsFromUI: Number of nodes in fragList - %d", fragmentMap.size());

        // With an empty fragmentMap nothing runs, so the collapse maps and states are left as they
        // are.
        if (fragmentMap != null && fragmentMap.size() > 0) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Iterator it = fragmentMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                ft.remove((Fragment) pair.getValue());
            }
            clearFragmentMap(hiddenCollapsibles);
            clearFragmentMap(shownCollapsibles);
            collapseStates.clear();
            fragmentMap.clear();
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Drops the fragments and model nodes made by an earlier iterator expansion (those tagged with
     * both IteratorParentSortOrder and IteratorChildIndex) so that renderUI can build them again
     * without duplicates.
     */
    private void removeIteratorFragments() {

        Iterator it = fragmentMap.entrySet().iterator();
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        while (it.hasNext()) {

            Map.Entry pair = (Map.Entry) it.next();
            ContentNode node = ModelHolder.getInstance().getNode((String) pair.getKey());
            if (node.hasTags() && node.hasTag("IteratorParentSortOrder") && node.hasTag("IteratorChildIndex")) {
                fragmentList.add((Fragment) pair.getValue());
                // Removing through the iterator keeps the map walk valid while entries are
                // deleted.
                it.remove();
                ModelHolder.getInstance().removeNode((String) pair.getKey());
            }
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragmentList) {
            ft.remove(fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        // A single transaction removes all the collected fragments, with a fade transition set.
        ft.commitAllowingStateLoss();
    }

    /**
     * Maps a node's type (compared without case) to a fragment and container. Some branches add
     * the fragment themselves and return early, and types not listed here are skipped. The bundle
     * always carries NodeID and ParentID, and some branches add HideLabel, HideNativeWidgets or
     * PickerType.
     */
    private void renderNode(ContentNode node) {

        Bundle nodeBundle = new Bundle();
        nodeBundle.putString("NodeID", node.getNodeId());
        nodeBundle.putString("ParentID", node.getParentId());

        Fragment fragment = null;

        // Link, plain and purchasable nodes share one branch. Within it, the drawer tag comes
        // first, then the Node.Type tag value (DynamicBasket or QuantityPicker), then a plain node
        // cell.
        if (node.getType().equalsIgnoreCase("Node.Link") || node.getType().equalsIgnoreCase("Node") ||
                node.getType().equalsIgnoreCase("node.Orderable.Purchaseable")) {

            // A drawer node is not drawn in the page. Its visible children go into the left drawer
            // as image or cell fragments, and the drawer lock mode is reset so the drawer can be
            // used.
            if (node.hasTags() && node.hasTag("Style.Page.Drawer")) {

                // Draw the drawer on the layout
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);

                ArrayList<ContentNode> children = ModelHolder.getInstance().getChildren(node.getNodeId());

                for (ContentNode child : children) {

                    if (isNodeHidden(child))
                        continue;

                    Bundle drawerNodeBundle = new Bundle();
                    drawerNodeBundle.putString("NodeID", child.getNodeId());
                    drawerNodeBundle.putString("ParentID", child.getParentId());

                    Fragment drawerFragment;

                    if (child.getType().equalsIgnoreCase("Node.Media.Image")) {
                        drawerFragment = new MediaImageFragment();
                    } else {
                        drawerFragment = new NodeCellFragment();
                    }
                    drawerFragment.setArguments(drawerNodeBundle);
                    addNodeFragment(drawerFragment, R.id.left_drawer, child);
                }
                return;
            } else {

                if (node.getTagValue("Node.Type").equalsIgnoreCase("DynamicBasket")) {
                    fragment = new DynamicBasketFragment();
                } else if (node.getTagValue("Node.Type").equalsIgnoreCase("QuantityPicker")) {

                    // A Style.id containing "small" adds a separate cell copy under id + "_extra"
                    // before the picker, so the cell and the picker each keep their own
                    // fragmentMap key.
                    if (node.getTagValue("Style.id").contains("small")) {
                        NodeCellFragment labelFragment = new NodeCellFragment();
                        labelFragment.setArguments(nodeBundle);

                        ContentNode newLabelNode = node.copy();
                        newLabelNode.setNodeId(node.getNodeId() + "_extra");
                        addNodeToLayout(newLabelNode, labelFragment);
                    }

                    QuantityPickerFragment quantityFragment = new QuantityPickerFragment();
                    quantityFragment.setArguments(nodeBundle);
                    // The picker is registered under its own node, so its map key is the picker's id.
                    addNodeFragment(quantityFragment, R.id.flexbox_container, node);
                    return;

                } else {
                    fragment = new NodeCellFragment();
                }
            }
        } else if (node.getType().equalsIgnoreCase("Node.Media.Image")) {

            fragment = new MediaImageFragment();

        } else if (node.getType().equalsIgnoreCase("Node.FormControls.ContextItem") || firstNode.getType().equalsIgnoreCase("Node.Internal.Subscribers.Subscriber")) {

            // Besides context items, any node type not matched above becomes a root-node cell when
            // the page's first node is a subscriber, which depends on renderUI having set
            // firstNode.
            fragment = new RootNodeFragment();

        } else if (node.getType().equalsIgnoreCase("Node.FormControls.Button")) {

            // Buttons styled as ticket buttons or with native widgets hidden are drawn as cells.
            // On a voucher page, an expired voucher skips them entirely.
            if (node.getTagValue("Style.Dynamic.Button").equalsIgnoreCase("ticket") || (node.hasTags() && node.hasTag("Style.Cell.HideNativeWidgets"))) {

                if (currentNode.isVoucher()) {

                    VoucherFilter.VoucherState state = currentNode.getKind();

                    if (state.equals(VoucherFilter.VoucherState.EXPIRED)) {
                        return;
                    } else {
                        fragment = new NodeCellFragment();
                    }
                } else {
                    fragment = new NodeCellFragment();
                }
            } else {
                fragment = new FormControlFragment();
            }

        } else if (node.getType().equalsIgnoreCase("Node.FormControls.Label") ||
                node.getType().equalsIgnoreCase("Node.Group") ||
                node.getType().equalsIgnoreCase("Node.Data.Dictionary")) {

            // Groups and dictionaries are drawn as label cells headed by hideLabels; their
            // children are drawn separately after expandGroups.
            if (node.getType().equalsIgnoreCase("Node.Group") || node.getType().equalsIgnoreCase("Node.Data.Dictionary"))
                nodeBundle.putBoolean("HideLabel", hideLabels);

            fragment = new LabelCell();

        } else if (node.getType().equalsIgnoreCase("Node.Voucher.Activator")) {

            VoucherFilter.VoucherState state = currentNode.getKind();

            // The activator appears only while the page's voucher is available; active and expired
            // vouchers show no activator.
            if (state.equals(VoucherFilter.VoucherState.AVAILABLE)) {
                nodeBundle.putBoolean("HideNativeWidgets", node.hasTag("Style.Cell.HideNativeWidgets"));
                fragment = new VoucherFragment();
            } else {
                return;
            }
        } else if (node.getType().equalsIgnoreCase("Node.Voucher.FlashPass")) {

            VoucherFilter.VoucherState state = currentNode.getKind();

            // The flash pass is shown for active and expired vouchers, and the countdown below
            // only for active ones.
            if (state.equals(VoucherFilter.VoucherState.ACTIVE) || state.equals(VoucherFilter.VoucherState.EXPIRED)) {
                fragment = new FlashPassFragment();
            } else {
                return;
            }
        } else if (node.getType().equalsIgnoreCase("Node.Voucher.Countdown")) {

            VoucherFilter.VoucherState state = currentNode.getKind();

            if (state.equals(VoucherFilter.VoucherState.ACTIVE)) {
                fragment = new VoucherCountdownFragment();
            } else {
                return;
            }
        } else if (node.getType().equalsIgnoreCase("Node.FormControls.TextBox")) {

            // When labels are shown, the text box gets a separate label cell under id + "_extra".
            // The dropdown branches below repeat this pattern.
            if (!hideLabels) {
                nodeBundle.putBoolean("HideLabel", hideLabels);
                LabelCell labelCell = new LabelCell();
                labelCell.setArguments(nodeBundle);

                ContentNode newLabelNode = node.copy();
                newLabelNode.setNodeId(node.getNodeId() + "_extra");
                addNodeToLayout(newLabelNode, labelCell);
            }
            fragment = new TextInputCell();

        } else if (node.getType().equalsIgnoreCase("Node.FormControls.SecureWalletPicker")) {

            if (!hideLabels) {
                nodeBundle.putBoolean("HideLabel", hideLabels);
                LabelCell labelCell = new LabelCell();
                labelCell.setArguments(nodeBundle);

                ContentNode newLabelNode = node.copy();
                newLabelNode.setNodeId(node.getNodeId() + "_extra");
                addNodeToLayout(newLabelNode, labelCell);
            }
            fragment = new DropdownFragment();

        } else if (node.getType().equalsIgnoreCase("Node.FormControls.ListBox")) {

            if (!hideLabels) {
                nodeBundle.putBoolean("HideLabel", hideLabels);
                LabelCell labelCell = new LabelCell();
                labelCell.setArguments(nodeBundle);

                ContentNode newLabelNode = node.copy();
                newLabelNode.setNodeId(node.getNodeId() + "_extra");
                addNodeToLayout(newLabelNode, labelCell);
            }
            fragment = new DropdownCell();

        } else if (node.getType().equalsIgnoreCase("Node.FormControls.Toggle")) {
            fragment = new ToggleCellFragment();
        } else if (node.getType().equalsIgnoreCase("Node.FormControls.ImageToggle")) {
            fragment = new ImageToggleFragment();
        } else if (node.getType().equalsIgnoreCase("Node.QueryResult.FurtherResultsAvailable")) {
            fragment = new NodeCellFragment();
        } else if (node.getType().equalsIgnoreCase("Node.Data.Dictionary.KeyValuePair")) {
            fragment = new KeyValueFragment();
        } else if (node.getType().equalsIgnoreCase("Node.Container.Tabs")) {
            // Tabs go into the view pager, not the flexbox, so no fragment is added to fragmentMap
            // for the tab container itself.
            renderTabs(node.getNodeId());
            return;
        } else if (node.getType().equalsIgnoreCase("Node.Voucher.BarCode")) {

            // Barcode fragments are also kept in barcodeFragments.
            VoucherBarcodeFragment vBarcode = new VoucherBarcodeFragment();
            vBarcode.setArguments(nodeBundle);
            addNodeToLayout(node, vBarcode);
            barcodeFragments.add(vBarcode);
            return;

        } else if (node.getType().equalsIgnoreCase("Node.FormControls.DateTimePicker")) {
            fragment = new DatePickerCellFragment();
            // Every date-time picker is opened with picker type "DOB", whatever the node's tags
            // say.
            nodeBundle.putString("PickerType", "DOB");
        } else {
            return;
        }

        // Reached only by branches that assigned a fragment. Every other branch returned above, so
        // fragment is never null here.
        fragment.setArguments(nodeBundle);
        addNodeToLayout(node, fragment);
    }

    /**
     * A node belongs to an iterator when its parent id equals the iterator id, or when its JSON text
     * contains that id anywhere.
     */
    private ArrayList<ContentNode> filterChildren(String iteratorNodeId, ArrayList<ContentNode> nodeList) {
        ArrayList<ContentNode> filteredArray = new ArrayList<>();
        for (ContentNode node : nodeList) {
            // The parent-id match ignores case, but the JSON text match is a plain case-sensitive
            // substring test.
            if (node.getParentId().equalsIgnoreCase(iteratorNodeId) || node.getNodeJson().contains(iteratorNodeId)) {
                filteredArray.add(node);
            }
        }
        return filteredArray;
    }

    /**
     * Starts from voucher-state hiding, which applies only on voucher pages, then applies the
     * login and explicit hide tags. Once result is true it stays true.
     */
    private boolean isNodeHidden(ContentNode node) {

        boolean result = false;
        if (isVoucher) {
            VoucherFilter.VoucherState voucherState = currentNode.getKind();

            // Only the tag for the voucher's current state matters. For example, an active voucher
            // hides nodes tagged HideWhenVoucherActive and ignores HideWhenVoucherAvailable.
            if (voucherState.equals(VoucherFilter.VoucherState.AVAILABLE)) {
                if (node.hasTags() && node.hasTag("Style.Cell.HideWhenVoucherAvailable")) {
                    result = true;
                }
            } else if (voucherState.equals(VoucherFilter.VoucherState.ACTIVE)) {
                if (node.hasTags() && node.hasTag("Style.Cell.HideWhenVoucherActive")) {
                    result = true;
                }
            } else if (voucherState.equals(VoucherFilter.VoucherState.EXPIRED)) {
                if (node.hasTags() && node.hasTag("Style.Cell.HideWhenVoucherExpired")) {
                    result = true;
                }
            }
        }

        if (node.hasTags() && node.hasTag("Style.Cell.HideIfTrue")) {
            node.getTagValue("Style.Cell.HideIfTrue");
        }

        if (node.hasTags() && node.hasTag("Style.Cell.HideIfFalse")) {
            node.getTagValue("Style.Cell.HideIfFalse");
            result = true;
        }

        // Only the first matching login or hide rule is applied
        if (node.hasTags() && node.hasTag("Style.Cell.HideIfLoggedIn")) {
            // The user counts as logged in when the stored AuthHeader is non-empty.
            if (!StorageHolder.getInstance().getString("AuthHeader").isEmpty()) {
                result = true;
            }
        } else if (node.hasTags() && node.hasTag("Style.Cell.HideIfLoggedOut")) {
            if (StorageHolder.getInstance().getString("AuthHeader").isEmpty()) {
                result = true;
            }
        } else if (node.hasTag("Style.Cell.Hide")) {
            // Only the exact value "1", compared without case, hides the node; any other value
            // leaves it visible.
            String value = node.getTagValue("Style.Cell.Hide");
            if (value.equalsIgnoreCase("1")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Does nothing without a node. Bottom-sheet pages return after rendering their sheet, so no
     * toolbar, drawer or footer container is looked up for them.
     */
    private void setupToolbar() {

        if (currentNode == null)
            return;

        if (renderBottomSheet())
            return;

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        bottomContainer = findViewById(R.id.bottom_scroll_container);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The options menu is rebuilt whenever the drawer opens or closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        drawerLayout.addDrawerListener(mDrawerToggle);

        // Styling must run before setupVoucherRefresh, because applyNodeStyle is where isVoucher is
        // set.
        applyNodeStyle(currentNode);

        // The toolbar becomes the support action bar only after styling, so updateHeader sees the
        // styled fields when renderUI calls it later.
        setSupportActionBar(mToolbar);

        // setupVoucherRefresh only builds the timer; onResume posts it the first time.
        setupVoucherRefresh();

        // Opening a voucher page reports the voucher id, the current UTC time, its state and its
        // dates to the server.
        if (isVoucher) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("ticketid", currentNode.getNodeId());
            parameters.put("atdt", DateUtils.formatDate(DateUtils.toUtc(new Date())));
            parameters.put("currentvoucherstatus", currentNode.getKind().toString());

            // The epoch date is treated as no expiry, so expiresdt is sent only for a real expiry
            // time.
            if (currentNode.getExpiry() != null && !currentNode.getExpiry().equals(new Date(0L))) {
                parameters.put("expiresdt", DateUtils.formatDate(currentNode.getExpiry()));
            }

            if (currentNode.getKind().equals(VoucherFilter.VoucherState.ACTIVE)) {
                parameters.put("voucherexpirydt", DateUtils.formatDate(currentNode.getExpiry()));

                String activationDate = "";
                // The activation time comes from the node's updated date when it is set and not
                // the epoch, otherwise from the Ticket.Activated tag, otherwise an empty string.
                if (currentNode.getUpdated() != null && !currentNode.getUpdated().equals(new Date(0L))) {
                    activationDate = DateUtils.formatDate(currentNode.getUpdated());
                } else if (currentNode.hasTags() && currentNode.hasTag("Ticket.Activated")) {
                    activationDate = DateUtils.formatDate(DateUtils.parseDate(currentNode.getTagValue("Ticket.Activated")));
                }

                parameters.put("voucheractivationdt", activationDate);
            }

            browserController.flagVoucherOpened(parameters, null);
        }
    }

    /**
     * The isFinishing check keeps the dialog from being shown on an activity that is closing.
     */
    private void showRateDialog() {

        if (!isFinishing()) {

            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(DataCacheHolder.getInstance().getString("RateAppTitle"));
            dialog.setMessage(DataCacheHolder.getInstance().getString("RateAppBody"));

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, DataCacheHolder.getInstance().getString("RateItNow"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Rate it now and No thanks both store suppress_app_rating, which
                            // stops all later prompts. Remind me later only dismisses the dialog,
                            // so the launch counter keeps going.
                            StorageHolder.getInstance().putBoolean("suppress_app_rating", true);

                            dialog.dismiss();
                            Uri uri = Uri.parse("market://details?id=" + AppContextHolder.getContext().getPackageName());
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(marketIntent);
                        }
                    });

            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, DataCacheHolder.getInstance().getString("RemindMeLater"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, DataCacheHolder.getInstance().getString("NoThanks"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            StorageHolder.getInstance().putBoolean("suppress_app_rating", true);

                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Chooses the container: the pinned top row, the footer, or the main flexbox by default. It
     * records the node in pinnedNodes or footerNodes and then adds the fragment through
     * addNodeFragment.
     */
    private void addNodeToLayout(ContentNode node, Fragment fragment) {

        int viewId = R.id.flexbox_container;
        String pinLocation = null;

        // With node styles on, the pin location comes from the cached style for the node's
        // Style.Id; an unknown style leaves it null.
        if (ConfigFactory.createConfig().useNodeStyles()) {

            String styleId = node.getTagValue("Style.Id");
            NodeStyle thisStyle = StyleCacheHolder.getInstance().findStyle(styleId);
            if (thisStyle != null) {
                pinLocation = thisStyle.pinToLocation;
            }
        } else {
            // PinToTop is checked before PinToBottom, so a node with both tags uses only the
            // PinToTop value. A value other than "1" gives an empty location, which pins nothing.
            if (node.hasTag("Style.Cell.PinToTop")) {
                String value = node.getTagValue("Style.Cell.PinToTop");
                if (value.equalsIgnoreCase("1")) {
                    pinLocation = "top";
                } else {
                    pinLocation = "";
                }
            } else if (node.hasTag("Style.Cell.PinToBottom")) {
                String value = node.getTagValue("Style.Cell.PinToBottom");
                if (value.equalsIgnoreCase("1")) {
                    pinLocation = "bottom";
                } else {
                    pinLocation = "";
                }
            }
        }

        // Either the CellSpacing tag check or the resolved location can pin a node; top wins when
        // both apply.
        if (CellSpacing.hasPinToTop(node.getTags()) || (pinLocation != null && pinLocation.equals("top"))) {
            pinnedNodes.add(node);
            viewId = R.id.layoutPinToTopRow;

        } else if (CellSpacing.hasPinToBottom(node.getTags()) || (pinLocation != null && pinLocation.equals("bottom"))) {
            footerNodes.add(node);
            viewId = R.id.layoutFooter;
        }

        addNodeFragment(fragment, viewId, node);
    }

    /**
     * Adds each group's children, and each dictionary's key-value pairs, into the list next to the
     * group itself. A child takes its group's sort order plus 0.1 (group 3.0 gives 3.1) before the
     * combined list is sorted, and the group nodes stay in the result.
     */
    private ArrayList<ContentNode> expandGroups(ArrayList<ContentNode> inputList) {

        ArrayList<ContentNode> result = new ArrayList<>();
        for (ContentNode node : inputList) {
            if (node.getType().equalsIgnoreCase("Node.Group")) {
                ArrayList<ContentNode> groupChildren = ModelHolder.getInstance().getChildren(node.getNodeId());
                NodeSorter.sortByZIndex(groupChildren);
                for (ContentNode child : groupChildren) {
                    child.setSortOrder(node.getSortOrder() + 0.1f);
                    result.add(child);
                }
            } else if (node.getType().equalsIgnoreCase("Node.Data.Dictionary")) {
                ArrayList<ContentNode> groupChildren = ModelHolder.getInstance().getChildren(node.getNodeId());
                NodeSorter.sortByZIndex(groupChildren);
                for (ContentNode child : groupChildren) {
                    // Dictionary children other than key-value pairs are left out.
                    if (child.getType().equalsIgnoreCase("Node.Data.Dictionary.KeyValuePair")) {
                        child.setSortOrder(node.getSortOrder() + 0.1f);
                        result.add(child);
                    }
                }
            }
        }
        // The original nodes are appended after the expanded children; the sort below then decides
        // the final order.
        result.addAll(inputList);
        NodeSorter.sortByZIndex(result);
        return result;
    }

    /**
     * Records a collapse set's starting state from the first node that names it with all three
     * collapse tags; later nodes of the same set do not change it. DefaultState "1" gives true,
     * anything else false.
     */
    private void registerCollapseSet(ContentNode node) {

        if (node.hasTags() && node.hasTag("Style.Cell.Collapse.Type") && node.hasTag("Style.Cell.Collapse.SetID") && node.hasTag("Style.Cell.Collapse.DefaultState")) {
            if (!collapseStates.containsKey(node.getTagValue("Style.Cell.Collapse.SetID"))) {
                Boolean state = false;
                if(node.getTagValue("Style.Cell.Collapse.DefaultState").equalsIgnoreCase("1")) {
                    state = true;
                }
                collapseStates.put(node.getTagValue("Style.Cell.Collapse.SetID"), state);

            }
        }
    }

    /**
     * Files the fragment under its node's collapse set and queues show or hide on the shared
     * fragmentTransaction, so it must run between begin and commit. Nodes without both SetID and
     * Type tags, or with another Type, are not registered.
     */
    private void registerCollapsible(Fragment fragment, ContentNode node) {

        ArrayList<Fragment> fragArray;
        HashMap<String, ArrayList<Fragment>> targetSet;
        Bundle arguments = fragment.getArguments();

        // Without a node, the node id is read from the fragment's arguments, which must already be
        // set.
        if (node == null) {
            String targetNodeId = arguments.getString("NodeID");
            node = ModelHolder.getInstance().getNode(targetNodeId);
        }

        if (node != null && node.hasTags() && node.hasTag("Style.Cell.Collapse.SetID") && node.hasTag("Style.Cell.Collapse.Type")) {

            if (node.getTagValue("Style.Cell.Collapse.Type").equalsIgnoreCase("hybrid")) {

                // For the hybrid type, fragments without InvertState start shown and those with it
                // start hidden.
                if (!node.hasTag("Style.Cell.Collapse.InvertState")) {

                    // Visibility type is set to true
                    fragArray = shownCollapsibles.get(node.getTagValue("Style.Cell.Collapse.SetID"));
                    if (fragArray == null)
                        fragArray = new ArrayList<>();

                    fragArray.add(fragment);
                    fragmentTransaction.show(fragment);
                    targetSet = shownCollapsibles;

                } else {

                    // Visibility type is set to false
                    fragArray = hiddenCollapsibles.get(node.getTagValue("Style.Cell.Collapse.SetID"));
                    if (fragArray == null)
                        fragArray = new ArrayList<>();

                    fragArray.add(fragment);
                    fragmentTransaction.hide(fragment);
                    targetSet = hiddenCollapsibles;
                }

            } else if (node.getTagValue("Style.Cell.Collapse.Type").equalsIgnoreCase("child")) {

                // For the child type, the presence of DefaultState, whatever its value, puts the
                // fragment in the shown group; without it, the fragment starts hidden.
                if (node.hasTag("Style.Cell.Collapse.DefaultState")) {

                    // Visibility type is set to true
                    fragArray = shownCollapsibles.get(node.getTagValue("Style.Cell.Collapse.SetID"));
                    if (fragArray == null)
                        fragArray = new ArrayList<>();

                    fragArray.add(fragment);
                    fragmentTransaction.show(fragment);
                    targetSet = shownCollapsibles;

                } else {

                    // Visibility type is set to false
                    fragArray = hiddenCollapsibles.get(node.getTagValue("Style.Cell.Collapse.SetID"));
                    if (fragArray == null)
                        fragArray = new ArrayList<>();

                    fragArray.add(fragment);
                    fragmentTransaction.hide(fragment);
                    targetSet = hiddenCollapsibles;
                }

            } else {
                return;
            }

            // Putting the list back is needed when a new list was created above; for an existing
            // list it only stores the same object again.
            targetSet.put(node.getTagValue("Style.Cell.Collapse.SetID"), fragArray);
        }
    }

    /**
     * For a root node whose Style.Page.ShowInParent is "bottom", draws the node and all of its
     * children as plain cells in the bottom sheet and returns true. There is no sorting or hiding,
     * and setupToolbar then skips the toolbar.
     */
    private boolean renderBottomSheet() {

        ContentNode rootNode = ModelHolder.getInstance().getNode(nodeId);
        if (rootNode != null && rootNode.getTagValue("Style.Page.ShowInParent").equalsIgnoreCase("bottom")) {

            ArrayList<ContentNode> list = ModelHolder.getInstance().getChildren(nodeId);

            FlexboxLayout layout = (FlexboxLayout) findViewById(R.id.bottom_sheet_flexbox_container);
            // Old views are removed from the sheet container before the new fragments are added.
            layout.removeAllViews();

            // Render the root node first
            Bundle rootNodeBundle = new Bundle();
            rootNodeBundle.putString("NodeID", nodeId);
            Fragment rootNodeFragment = new NodeCellFragment();
            rootNodeFragment.setArguments(rootNodeBundle);
            addNodeFragment(rootNodeFragment, R.id.bottom_sheet_flexbox_container, rootNode);

            for (ContentNode node : list) {
                Bundle nodeBundle = new Bundle();
                nodeBundle.putString("NodeID", node.getNodeId());
                Fragment fragment = new NodeCellFragment();
                fragment.setArguments(nodeBundle);
                addNodeFragment(fragment, R.id.bottom_sheet_flexbox_container, node);
            }
            return true;
        }
        return false;
    }

    /**
     * Updates voucher lists in place after a voucher fetch. It rebuilds the iterator nodes, saves
     * them to the model, replaces each displayed iterator's inner list with a new
     * CellListFragment, and reapplies the collapse sets for the page's children.
     */
    private void refreshIterators() {

        ArrayList<ContentNode> iteratedSearch = loadIteratorNodes();
        if (iteratedSearch != null && iteratedSearch.size() > 0) {

            ModelHolder.getInstance().updateNodes(iteratedSearch, false);

            for (ContentNode node : ModelHolder.getInstance().getChildren(nodeId)) {

                registerCollapseSet(node);

                if (node.getType().equalsIgnoreCase("Node.Iterator")) {

                    String iteratorId;
                    // Derives the key renderUI used. "iterator_noactive" contains "no" and splits
                    // on "iterator_no" into "active"; "iterator_available" splits on "iterator_"
                    // into "available". The id must contain the matching prefix for index 1 to
                    // exist.
                    if (node.getNodeId().contains("no")) {
                        iteratorId = node.getNodeId().split("iterator_no")[1];
                    } else {
                        iteratorId = node.getNodeId().split("iterator_")[1];
                    }

                    // Replace the list inside the already displayed iterator fragment
                    Fragment fragment = fragmentMap.get(iteratorId);
                    // The swap happens only when the list fragment is attached with a view and the
                    // app is in the foreground, so its child fragment manager can commit.
                    if (fragment != null && fragment.isAdded() && fragment.getView() != null && LocationHolder.getLifecycleListener().isAppInForeground()) {

                        ArrayList<ContentNode> childItems = filterChildren(node.getNodeId(), iteratedSearch);

                        if (childItems.size() > 0) {

                            Bundle bundle = new Bundle();
                            bundle.putString("NodeID", iteratorId);
                            bundle.putSerializable("NodeArray", childItems);

                            Fragment listFragment = new CellListFragment();
                            listFragment.setArguments(bundle);

                            FragmentTransaction ft;
                            int containerId;
                            // "active" and "available" (any case) pick their own containers; every
                            // other iterator id goes into the expired container.
                            if (iteratorId.equalsIgnoreCase("active")) {
                                ft = fragment.getChildFragmentManager().beginTransaction();
                                containerId = R.id.layout_iter_active;
                            } else if (iteratorId.equalsIgnoreCase("available")) {
                                ft = fragment.getChildFragmentManager().beginTransaction();
                                containerId = R.id.layout_iter_available;
                            } else {
                                ft = fragment.getChildFragmentManager().beginTransaction();
                                containerId = R.id.layout_iter_expired;
                            }
                            // Replacing, not adding, means the old inner list is dropped in the
                            // same transaction.
                            ft.replace(containerId, listFragment);
                            ft.commit();
                        }
                    }
                }

                // The hidden group is hidden and the shown group shown again, so replaced
                // fragments keep their starting collapse visibility.
                if (node.hasTag("Style.Cell.Collapse.SetID")) {
                    applyCollapseState(node.getTagValue("Style.Cell.Collapse.SetID"), hiddenCollapsibles, Boolean.FALSE);
                    applyCollapseState(node.getTagValue("Style.Cell.Collapse.SetID"), shownCollapsibles, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Shows the tab area and fills a new adapter with the node's children in model order. It
     * optionally colours the indicator from the node's style, links tab layout and pager both
     * ways, sets custom tab views and selects the first tab.
     */
    private void renderTabs(String parentId) {

        //Set the ViewPager contents
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        findViewById(R.id.tabListParentLayout).setVisibility(View.VISIBLE);

        ArrayList<ContentNode> tabNodes = ModelHolder.getInstance().getChildren(parentId);

        tabPagerAdapter = new NodeTabsAdapter(getSupportFragmentManager());

        int index = 0;
        for (ContentNode node : tabNodes) {
            tabPagerAdapter.addNode(index, node);
            index++;
        }

        if (ConfigFactory.createConfig().useNodeStyles()) {

            String styleId = ModelHolder.getInstance().getNode(parentId).getTagValue("Style.Id");
            NodeStyle theStyle = StyleCacheHolder.getInstance().findStyle(styleId);
            if (theStyle != null) {
                // Color.parseColor throws on a malformed tabHighlightColour, and the exception is
                // not caught here.
                tabLayout.setSelectedTabIndicatorColor(Color.parseColor(theStyle.tabHighlightColour));
                tabPagerAdapter.applyStyle(theStyle);
            }
        }

        viewPager.setAdapter(tabPagerAdapter);
        // Up to two pages on each side of the current one stay built.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(View.VISIBLE);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabSelectionListener(viewPager));

        // setupWithViewPager has already created one tab per adapter page, so every index from 0
        // to getTabCount() - 1 exists.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setText(tabPagerAdapter.getPageTitle(i));
            tabLayout.getTabAt(i).setCustomView(tabPagerAdapter.createTabView(i));
        }

        // The adapter is told about the first tab directly, since selecting by index on the tab
        // layout does not happen here.
        tabPagerAdapter.selectTab(0);
    }

    /**
     * Re-renders only nodes tagged Style.Cell.AutoCompleteChildID, after removing the
     * auto-complete fragments from the screen. It uses the same sorting, group expansion, hiding
     * and label rules as renderUI, but leaves the rest of the page alone.
     */
    private void renderAutoComplete() {

        timber.log.Timber.d("Updating the grand UI with Auto complete children");

        currentNode = ModelHolder.getInstance().getNode(nodeId);
        if (currentNode == null)
            return;

        // Removal is committed before the new fragments are added, and each add uses its own
        // transaction.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : autoCompleteFragments) {
            ft.remove(fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }
        ft.commit();

        // Reload the children and sort
        ArrayList<ContentNode> childNodes = ModelHolder.getInstance().getChildren(nodeId);

        if (childNodes.isEmpty()) {
            timber.log.Timber.d("The node list is empty, stop rendering routine.");
            return;
        }

        NodeSorter.sortByZIndex(childNodes);

        ArrayList<ContentNode> finalList = expandGroups(childNodes);

        for (ContentNode node : finalList) {

            if (isNodeHidden(node))
                continue;

            // hideLabels is set for each node before renderNode reads it, as in renderUI.
            if (node.hasTag("Style.Cell.AutoCompleteChildID")) {
                if (node.hasTags() && node.hasTag("Style.Cell.HideLabel") && !node.getTagValue("Style.Cell.HideLabel").equalsIgnoreCase("0")) {
                    hideLabels = true;
                } else {
                    hideLabels = false;
                }
                renderNode(node);
            }
        }
    }

    /**
     * Rebuilds the page body from the model, in this order: title, removal of old iterator output,
     * children sorted and expanded, header, iterator nodes saved to the model, then each visible
     * node rendered, then bucket bar, pay cell, pinned row and footer. Callers clear fragments
     * first; without a node or with no children, it stops early.
     */
    private void renderUI() {

        timber.log.Timber.d("Updating the grand UI");

        currentNode = ModelHolder.getInstance().getNode(nodeId);

        if (currentNode == null)
            return;

        // Set the title
        mToolbarTitle = currentNode.getName();

        // Iterator-made nodes from an earlier render are removed before new ones are created, so
        // they are not listed twice.
        removeIteratorFragments();

        // Reload the children and sort
        ArrayList<ContentNode> childNodes = ModelHolder.getInstance().getChildren(nodeId);

        if (childNodes.isEmpty()) {
            timber.log.Timber.d("The node list is empty, stop rendering routine.");
            return;
        }

        NodeSorter.sortByZIndex(childNodes);

        ArrayList<ContentNode> finalList = expandGroups(childNodes);
        // Safe because expandGroups always returns at least the non-empty input list.
        firstNode = finalList.iterator().next();

        // The header runs after the children are known because updateHeader reads them for drawer
        // colours.
        updateHeader(nodeId);

        // Process iterator but cache the result set
        ArrayList<ContentNode> iteratedSearch = loadIteratorNodes();
        if (iteratedSearch != null && iteratedSearch.size() > 0) {

            // Save any iterator generated nodes
            for (ContentNode node : iteratedSearch) {
                // Generated nodes are saved to the model, so later lookups by id, such as in
                // removeIteratorFragments, can find them.
                ModelHolder.getInstance().updateNode(node, false);
            }
        }

        for (ContentNode node : finalList) {

            if (isNodeHidden(node))
                continue;

            registerCollapseSet(node);

            // Update hideLabel property
            if (node.hasTags() && node.hasTag("Style.Cell.HideLabel") && !node.getTagValue("Style.Cell.HideLabel").equalsIgnoreCase("0")) hideLabels = true;
            else hideLabels = false;

            // An iterator with generated children becomes a CellListFragment stored under its
            // derived id (see refreshIterators), which refreshIterators later looks up. An
            // iterator with no generated children renders nothing.
            if (node.getType().equalsIgnoreCase("Node.Iterator") && iteratedSearch != null && !iteratedSearch.isEmpty()) {

                ArrayList<ContentNode> childItems = filterChildren(node.getNodeId(), iteratedSearch);

                if (!childItems.isEmpty()) {
                    String iteratorId;
                    if (node.getNodeId().contains("no")) {
                        iteratorId = node.getNodeId().split("iterator_no")[1];
                    } else {
                        iteratorId = node.getNodeId().split("iterator_")[1];
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("NodeID", iteratorId);
                    bundle.putSerializable("NodeArray", childItems);

                    Fragment listFragment = new CellListFragment();
                    listFragment.setArguments(bundle);
                    // The list fragment is keyed twice: under the iterator id here, and under the
                    // node's own id by addNodeToLayout.
                    fragmentMap.put(iteratorId, listFragment);
                    addNodeToLayout(node, listFragment);
                }

            } else {

                renderNode(node);
            }
        }

        // The bucket bar goes into the footer under bucketId, and only when a bucket was found and
        // purchasing is enabled.
        if (hasBucket && !ConfigFactory.createConfig().isPurchasingDisabled()) {

            bucketFragment = new BucketBarFragment();
            Bundle bundle = new Bundle();
            bundle.putString("BucketID", bucketId);
            bundle.putString("BucketName", bucketName);
            bucketFragment.setArguments(bundle);
            addFragment(bucketFragment, R.id.layoutFooter, bucketId);
        }

        // Called here for the bucket bar, and again below once footer nodes exist; both calls are
        // harmless because the hide flag is only ever cleared.
        updateBottomContainerVisibility();

        // A purchasable page gets a pay cell for the page node itself, added after all the
        // children so it comes last in the flexbox.
        if (currentNode.getType().equalsIgnoreCase("Node.Orderable.Purchaseable") && !ConfigFactory.createConfig().isPurchasingDisabled()) {

            Bundle payBundle = new Bundle();
            payBundle.putString("NodeID", currentNode.getNodeId());
            Fragment payFragment = new PurchasableCellFragment();
            payFragment.setArguments(payBundle);
            addNodeFragment(payFragment, R.id.flexbox_container, currentNode);
        }

        // The pinned row is made visible only when at least one node was pinned to the top.
        if (pinnedNodes.size() > 0) {
            pinnedRow = (FlexboxLayout) findViewById(R.id.layoutPinToTopRow);
            pinnedRow.setVisibility(View.VISIBLE);
        }

        if (footerNodes.size() > 0) {
            updateBottomContainerVisibility();
        }
    }

    /**
     * On voucher pages, replaces the body colours with the ones tagged for the voucher's current
     * state. A missing state tag keeps the previous value, so the state colour overrides the page
     * colour only where the node gives one.
     */
    private void applyVoucherColours(ContentNode node) {

        if (isVoucher) {

            VoucherFilter.VoucherState state = node.getKind();

            // Only one state's tags are read. For example, an expired voucher uses
            // BackgroundColor.Expired and ForegroundColor.Expired.
            if (state.equals(VoucherFilter.VoucherState.ACTIVE)) {
                String background = node.getTagValue("Style.Body.BackgroundColor.Active");
                if (!background.isEmpty())
                    backgroundColor = background;

                String foreground = node.getTagValue("Style.Body.ForegroundColor.Active");
                if (!foreground.isEmpty())
                    foregroundColor = foreground;

            } else if (state.equals(VoucherFilter.VoucherState.AVAILABLE)) {
                String background = node.getTagValue("Style.Body.BackgroundColor.Available");
                if (!background.isEmpty())
                    backgroundColor = background;

                String foreground = node.getTagValue("Style.Body.ForegroundColor.Available");
                if (!foreground.isEmpty())
                    foregroundColor = foreground;

            } else if (state.equals(VoucherFilter.VoucherState.EXPIRED)) {
                String background = node.getTagValue("Style.Body.BackgroundColor.Expired");
                if (!background.isEmpty())
                    backgroundColor = background;

                String foreground = node.getTagValue("Style.Body.ForegroundColor.Expired");
                if (!foreground.isEmpty())
                    foregroundColor = foreground;
            }

            // The voucher state colour overrides the page background only when the node carries a
            // colour for that state; with neither colour the background is left as it is.
            if (backgroundColor.isEmpty())
                return;
            int bkgColour = DisplayUtils.parseColor(backgroundColor);
            drawerLayout.setBackgroundColor(bkgColour);
        }
    }

    /**
     * Only prepares the voucher timer. onResume posts it after 60,000 ms, and each finished fetch
     * posts it again, so vouchers reload about once a minute while the page is resumed.
     */
    private void setupVoucherRefresh() {

        // A root page clears the return-to-root flag as soon as it is styled.
        if (rootActivity) {
            AppData.setReturnToRoot(false);
        }

        // Periodically reload the vouchers while a voucher is shown
        if (isVoucher && !StorageHolder.getInstance().getString("AuthHeader").isEmpty()) {

            voucherRefreshHandler = new Handler();
            voucherRefresher = new Runnable() {
                @Override
                public void run() {
                    Callback voucherCallback = new Callback() {
                        @Override
                        public void onComplete() {
                            AppData.setRefreshState("");
                            clearAllFragments();
                            reloadNode(currentNode.getNodeId());
                            // The next run is posted only after this fetch completes, so fetches
                            // never overlap. onPause removes the pending run.
                            voucherRefreshHandler.postDelayed(voucherRefresher, 60000L);
                        }
                    };
                    browserController.fetchVouchers(AppData.getVoucherQuery(), voucherCallback, true);
                }
            };
        }
    }

    /**
     * Applies the styling fields to the toolbar, action bar and drawer: logo or title, title font
     * and colour, back or drawer icon, header colour or image, page background and drawer panel
     * colour. The header colours fall back from the node to AppData to the theme.
     */
    private void updateHeader(String nodeId) {

        // Bottom-sheet pages have no toolbar or drawer (setupToolbar leaves them unset).
        if (mToolbar == null)
            return;

        ContentNode rootNode = ModelHolder.getInstance().getNode(nodeId);
        final ActionBar actionBar = getSupportActionBar();

        // A header image is used only on the root page. Other pages always show text.
        if (headerImage != null && !headerImage.isEmpty() && rootActivity) {

            // An image value starting with "system:icon" uses the launcher icon instead of loading
            // a URL.
            if (headerImage.startsWith("system:icon")) {

                timber.log.Timber.d("Show system icon");
                mToolbar.setLogo(R.mipmap.ic_launcher);
            } else {

                FrameLayout logoFrame   = (FrameLayout) findViewById(R.id.toolbar_logo_frame);
                final ImageView logoView = (ImageView) findViewById(R.id.toolbar_logo);
                logoFrame.setVisibility(View.VISIBLE);

                timber.log.Timber.d("Try to handle header image from Glide");

                int w = mToolbar.getLayoutParams().width;
                int h = mToolbar.getLayoutParams().height;

                // A width or height that is not positive (MATCH_PARENT or WRAP_CONTENT) becomes
                // Integer.MIN_VALUE, Glide's original-size value, so the bitmap loads at its own
                // size.
                if (w <= 0 || h <= 0) {
                    w = h = Integer.MIN_VALUE;
                }

                RequestBuilder<Bitmap> request = Glide.with(AppContextHolder.getContext()).asBitmap();
                request.load(headerImage);
                request.into(new CustomTarget<Bitmap>(w, h) {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                        Drawable img = new BitmapDrawable(getResources(), resource);
                        logoView.setImageDrawable(img);
                    }
                });

                // With a logo shown, the up arrow is turned off on the root page.
                if (actionBar != null) {
                    timber.log.Timber.d("Should be on home screen so disable actionbar Home");
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }
            }

            timber.log.Timber.d("We have a header image so title is cleared");
            if (actionBar != null) actionBar.setTitle("");

        } else {

            timber.log.Timber.d("Show the header text.");

            // The AppData value, saved by the root page, becomes this page's header colour when
            // the node gives none; the theme colour below is the last fallback.
            if (headerForeground == null || headerForeground.isEmpty()) {
                headerForeground = AppData.getHeaderForegroundColor();
            }

            int fontColour;
            if (headerForeground != null && !headerForeground.isEmpty()) {
                fontColour = Color.parseColor(headerForeground);
            } else {
                // Light themes get black title text and other themes white.
                if (ConfigFactory.createConfig().getTheme() == AppData.Theme.LIGHT)
                    fontColour = getResources().getColor(R.color.colorBlack);
                else
                    fontColour = getResources().getColor(R.color.white);
            }

            mToolbar.setTitleTextColor(fontColour);

            // A header font name switches to the custom title TextView. Without that view in the
            // layout, the action bar title shows the header text or the node name instead.
            if (headerFontName != null && !headerFontName.isEmpty()) {
                timber.log.Timber.d("We have Style header font name");

                // We have some text from the NODE
                TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
                if (toolbarTitle == null) {
                    timber.log.Timber.d("Can't find mToolbar title");
                    if (actionBar != null) {

                        if (headerText != null && !headerText.isEmpty()) {
                            timber.log.Timber.d("Set the actionbar text to the header text: %s", headerText);
                            actionBar.setTitle(headerText);
                            actionBar.setDisplayShowTitleEnabled(true);
                        } else {
                            timber.log.Timber.d("Set the actionbar text to the node name: %s", rootNode.getName());
                            actionBar.setTitle(rootNode.getName());
                            actionBar.setDisplayShowTitleEnabled(true);
                        }
                    }
                } else {

                    if (rootNode.hasTag("Style.Header.FontName")) {
                        try {
                            // The font file is "<Style.Header.FontName>.ttf" in assets, read from
                            // the root node's tag. A missing asset is logged and the default
                            // typeface is kept.
                            Typeface tf = Typeface.createFromAsset(getAssets(), rootNode.getTagValue("Style.Header.FontName") + ".ttf");
                            if (tf != null) {
                                toolbarTitle.setTypeface(tf, Typeface.NORMAL);
                                toolbarTitle.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            timber.log.Timber.e("Cannot find font asset");
                        }
                    }

                    // Header text wins over the node name, and both pass through
                    // AssetReader.formatText.
                    if (headerText != null && !headerText.isEmpty()) {

                        toolbarTitle.setText(AssetReader.formatText(headerText));
                        timber.log.Timber.d("Set the mToolbar text to the style header: %s", headerText);

                    } else {

                        toolbarTitle.setText(AssetReader.formatText(rootNode.getName()));
                        timber.log.Timber.d("Set the mToolbar text to the node name: %s", rootNode.getName());
                    }

                    // The font size string is turned into sp by AssetReader.parseFontSize.
                    if (headerFontSize != null && !headerFontSize.isEmpty()) {
                        toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, AssetReader.parseFontSize(headerFontSize));
                    }
                    toolbarTitle.setTextColor(fontColour);
                    // The action bar's own title is hidden so only the custom title view shows.
                    actionBar.setDisplayShowTitleEnabled(false);
                }

            } else {

                if (actionBar != null) {
                    timber.log.Timber.d("Style Font name is empty");
                    // Without a custom font, the action bar shows the header text or, failing
                    // that, the title renderUI took from the node name.
                    if (headerText != null && !headerText.isEmpty()) {

                        timber.log.Timber.d("Show style header text");
                        actionBar.setTitle(headerText);
                    } else {

                        timber.log.Timber.d("Style Header text is empty so show the toolbar title string");
                        actionBar.setTitle(mToolbarTitle);
                    }

                    actionBar.setDisplayShowTitleEnabled(true);
                }
            }
        }

        // Non-root pages show a tinted back arrow, which onSupportNavigateUp turns into a back
        // press.
        if (!rootActivity && actionBar != null) {

            timber.log.Timber.d("Activity is not ROOT. need to show BACK arrow");
            Drawable drawable = getTintedDrawable(R.drawable.ic_arrow_back, R.color.toolbar_icon_tint);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(drawable);
        }

        // A root page without a drawer loses its navigation icon, so the drawer toggle's hamburger
        // does not appear.
        if (rootActivity) {
            if (!hasDrawer) {
                mToolbar.setNavigationIcon(null);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        if (actionBar != null) {

            // Like the foreground, the header background colour falls back to the saved AppData
            // value before the theme colour.
            if (headerBackgroundColor == null || headerBackgroundColor.isEmpty()) {
                headerBackgroundColor = AppData.getHeaderBackgroundColor();
            }

            int headerColour = 0;
            boolean headerBackgroundColorIsValid = true;
            if (headerBackgroundColor != null && !headerBackgroundColor.isEmpty()) {
                timber.log.Timber.d("Style header background colour not empty");
                try {
                    // A malformed colour string is caught and handled like a missing one, so the
                    // theme colour is used.
                    headerColour = Color.parseColor(headerBackgroundColor);
                } catch (java.lang.IllegalArgumentException e){
                    timber.log.Timber.d("Style header background colour is not a valid color string");
                    headerBackgroundColorIsValid = false;
                }

            } else {
                headerBackgroundColorIsValid = false;
                timber.log.Timber.d("Style header background colour IS empty");
            }
            // headerBackgroundColor is invalid or does not exist. Use the theme background colour.
            if(!headerBackgroundColorIsValid) {
                // Light themes get a white header and other themes black.
                if (ConfigFactory.createConfig().getTheme() == AppData.Theme.LIGHT)
                    headerColour = getResources().getColor(R.color.white);
                else
                    headerColour = getResources().getColor(R.color.black);
            }
            actionBar.setBackgroundDrawable(new ColorDrawable(headerColour));
        }

        // We have a background image...
        if (headerBackgroundImage != null && !headerBackgroundImage.isEmpty()) {

            // The loaded image replaces the flat header colour set above once Glide delivers it.
            timber.log.Timber.d("style header background image is NOT empty so Glide ftw");

            try {
                int w = drawerLayout.getLayoutParams().width;
                int h = actionBar.getHeight();

                // Negative widths and non-positive heights are turned into Glide's original-size
                // value. The action bar height can still be 0 before layout.
                if (w < 0) w = Integer.MIN_VALUE;
                if (h <= 0) h = Integer.MIN_VALUE;

                RequestBuilder<Bitmap> request = Glide.with(AppContextHolder.getContext()).asBitmap();
                request.load(headerBackgroundImage);
                request.into(new CustomTarget<Bitmap>(w, h) {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        actionBar.setBackgroundDrawable(DrawableFactory.getInstance().createDrawable(resource));
                    }
                });
            } catch (Exception e) {
                timber.log.Timber.e(e.getLocalizedMessage());
            }
        }

        if (backgroundColor != null && !backgroundColor.isEmpty()) {
            // DisplayUtils.parseColor is used for the body colour, not Color.parseColor as for the
            // header.
            int bkgColour = DisplayUtils.parseColor(backgroundColor);
            drawerLayout.setBackgroundColor(bkgColour);
        }

        if (backgroundImage != null && !backgroundImage.isEmpty()) {
            timber.log.Timber.d("Background image is NOT empty. Get it from Glide");

            int w = drawerLayout.getLayoutParams().width;
            int h = drawerLayout.getLayoutParams().height;

            // Negative layout sizes (MATCH_PARENT or WRAP_CONTENT) load at the image's own size,
            // as above.
            if (w < 0) w = Integer.MIN_VALUE;
            if (h < 0) h = Integer.MIN_VALUE;

            RequestBuilder<Bitmap> request = Glide.with(AppContextHolder.getContext()).asBitmap();
            request.load(backgroundImage);

            request.into(new CustomTarget<Bitmap>(w, h) {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    drawerLayout.setBackground(DrawableFactory.getInstance().createDrawable(resource));
                }
            });
        }

        // A root node tagged Style.Header.Hide "1" has its toolbar removed from the drawer layout.
        if (rootNode.hasTags() && rootNode.getTagValue("Style.Header.Hide").equalsIgnoreCase("1") && mToolbar != null) {

            timber.log.Timber.d("Removing toolbar");
            drawerLayout.removeView(mToolbar);
        }

        ArrayList<ContentNode> children = ModelHolder.getInstance().getChildren(this.nodeId);
        for (ContentNode node : children) {

            // A drawer child that also carries a body background colour paints both the drawer
            // panel and its scroll view; Color.parseColor throws on a malformed value.
            if (node.hasTag("Style.Page.Drawer") && node.hasTag("Style.Body.BackgroundColor")) {
                int bkgColour = Color.parseColor(node.getTagValue("Style.Body.BackgroundColor"));
                LinearLayout drawerPanel = (LinearLayout) findViewById(R.id.left_drawer);
                if (drawerPanel != null) drawerPanel.setBackgroundColor(bkgColour);

                ScrollView scrollView = (ScrollView) findViewById(R.id.left_scrollview);
                if (scrollView != null) scrollView.setBackgroundColor(bkgColour);
            }
        }
    }

    /**
     * The up arrow acts like the system back key, so onBackPressed's basket clearing also runs.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Sends menu choices by title. Items with no title (the home or drawer button) open or close
     * the drawer; titled items are compared with the labels from loadStrings. Context items whose
     * names match no label only close the drawers here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        String title;

        try {
            // A direct cast fails for the spannable "Cancel" title, so the catch falls back to
            // toString.
            title = (String) item.getTitle();
        } catch (Exception e) {
            title = item.getTitle().toString();
        }

        // The home button opens the drawer only on a root page that has one; any other untitled
        // item just closes the drawers.
        if (title == null) {

            if (item.getItemId() != android.R.id.home) {
                if (drawerLayout != null) drawerLayout.closeDrawers();
            } else {
                if (drawerLayout != null && rootActivity && hasDrawer) {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        } else {

            if (drawerLayout != null) drawerLayout.closeDrawers();

            // Opening the account editor needs a network connection; offline, a toast is shown
            // instead.
            if (title.equals(accountLabel)) {

                if (ConnectivityChecker.isNetworkConnected()) {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("InitType", "GetAccountEditor");
                    browserController.dispatchRequest(null, parameters);
                } else {
                    Toast.makeText(this, DataCacheHolder.getInstance().getString("NetworkNotConnected"), Toast.LENGTH_SHORT).show();
                }

            } else if (title.equals(ticketsLabel)) {

                // The ticket wallet opens only for a logged-in user; otherwise a toast is shown
                // and a login is requested.
                if (!StorageHolder.getInstance().getString("AuthHeader").isEmpty()) {
                    startActivity(new Intent(this, TicketMainActivity.class));
                } else {
                    Toast.makeText(getApplicationContext(), DataCacheHolder.getInstance().getString("YouNeedToBeLoggedInToDownloadTickets"), Toast.LENGTH_SHORT).show();
                    browserController.requestLogin(true, null);
                }

            } else if (title.equals(scanLabel)) {
                // No action for this item
            } else if (title.equals(homeLabel)) {

                // Setting the return-to-root flag makes every page under this one finish in
                // onResume until the root, which clears the flag, is reached.
                AppData.setReturnToRoot(true);

                if (ConfigFactory.createConfig().clearBasketOnBack()) {
                    AppData.getBasket().clear();
                }

                finish();

            } else if (title.equals(languageLabel)) {
                // No action for this item
            } else if (title.equals(refreshLabel)) {
                browserController.refreshNode(currentNode, null);
            }
        }

        // The menu is rebuilt after every selection.
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds context items first with ids 1, 2, 3 and so on, then the configured items with ids
     * menuPos + 10, then the refresh item with id 20. Which items appear depends on rootActivity,
     * the login page and the refresh settings.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean isRefresh = false;

        int i = 0;
        if (contextItems.size() > 0) {

            for (ContentNode node : contextItems) {

                // Known icon names get a tinted icon and show in the bar if there is room. Unknown
                // names stay in the overflow, and "cancel" always shows as tinted text.
                MenuItem item = menu.add(0, ++i, 1, node.getName());
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (node.getName().equalsIgnoreCase("favorite")) {
                    item.setIcon(getTintedDrawable(R.drawable.ic_star, R.color.toolbar_icon_tint));
                } else if (node.getName().equalsIgnoreCase("share")) {
                    item.setIcon(getTintedDrawable(R.drawable.ic_share, R.color.toolbar_icon_tint));
                } else if (node.getName().equalsIgnoreCase("add") || node.getName().equalsIgnoreCase("systemadd")) {
                    item.setIcon(getTintedDrawable(R.drawable.ic_add, R.color.toolbar_icon_tint));
                } else if (node.getName().equalsIgnoreCase("love")) {
                    item.setIcon(getTintedDrawable(R.drawable.ic_favorite, R.color.toolbar_icon_tint));
                } else if (node.getName().equalsIgnoreCase("eye")) {
                    item.setIcon(getTintedDrawable(R.drawable.ic_eye, R.color.toolbar_icon_tint));
                } else if (node.getName().equalsIgnoreCase("tick")) {
                    item.setIcon(getTintedDrawable(R.drawable.ic_check, R.color.toolbar_icon_tint));
                } else if (node.getName().equalsIgnoreCase("refresh listings")) {
                    item.setIcon(getTintedDrawable(R.drawable.ic_refresh, R.color.toolbar_icon_tint));
                    // A "refresh listings" context item stops the standard refresh item below from
                    // being added.
                    isRefresh = true;
                } else if (node.getName().equalsIgnoreCase("cancel")) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    SpannableString spannableText = new SpannableString("Cancel");
                    spannableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.toolbar_icon_tint)), 0, spannableText.length(), 0);
                    item.setTitle(spannableText);
                } else {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        }

        // Each configured text key is looked up in the data cache and compared with the loaded
        // labels to work out which built-in item it is.
        ArrayList<TextHolder> items = ConfigFactory.createConfig().getMenuItems();

        if (items.size() > 0) {

            int menuPos = 0;
            for (TextHolder text : items) {

                if (DataCacheHolder.getInstance().getString(text.getText()).equals(accountLabel)) {

                    if (rootActivity) {
                        // The account item appears only on the root page, and the home item only
                        // on other pages.
                        menu.add(0, menuPos + 10, 1, accountLabel).setIcon(getTintedDrawable(R.drawable.ic_person, R.color.toolbar_icon_tint)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }

                } else if (DataCacheHolder.getInstance().getString(text.getText()).equals(ticketsLabel)) {

                    // The tickets item is left off the login page.
                    if (currentNode != null && !currentNode.getNodeId().equalsIgnoreCase("login_root")) {
                        menu.add(0, menuPos + 10, 1, ticketsLabel).setIcon(getTintedDrawable(R.drawable.ic_ticket, R.color.toolbar_icon_tint)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }

                } else if (DataCacheHolder.getInstance().getString(text.getText()).equals(scanLabel)) {

                    menu.add(0, menuPos + 10, 1, scanLabel).setIcon(getTintedDrawable(R.drawable.ic_barcode, R.color.toolbar_icon_tint)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                } else if (DataCacheHolder.getInstance().getString(text.getText()).equals(homeLabel)) {

                    if (!rootActivity) {
                        menu.add(0, menuPos + 10, 1, homeLabel).setIcon(getTintedDrawable(R.drawable.ic_home, R.color.toolbar_icon_tint)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }

                } else if (DataCacheHolder.getInstance().getString(text.getText()).equals(languageLabel)) {

                    menu.add(0, menuPos + 10, 1, languageLabel).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }

                // The position counts every configured entry, even one that was skipped, so a
                // given entry always gets the same id.
                menuPos++;
            }
        }

        // Check app config for refresh
        if (ConfigFactory.createConfig().isRefreshEnabled()) {
            // Refresh needs the config flag, updates not disabled for this node, and no context
            // item already offering a refresh.
            if (!updateDisabled && !isRefresh) {
                MenuItemCompat.setShowAsAction(menu.add(0, 20, 1, refreshLabel), MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops every timer so nothing reloads while the page is not visible, closes the drawer and
     * ends any location session. onResume starts them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        // A non-root page leaves the activity stack only when it is really finishing; the root is
        // never popped, because a new root clears the stack instead.
        if (isFinishing() && AppData.getActivityStack().size() != 0 && !rootActivity) AppData.getActivityStack().pop();
        if (idleHandler != null)
            idleHandler.removeCallbacks(idleRunnable);
        if (voucherRefreshHandler != null)
            voucherRefreshHandler.removeCallbacks(voucherRefresher);
        if (refreshHandler != null)
            refreshHandler.removeCallbacks(refreshRunnable);
        if (drawerLayout != null)
            drawerLayout.closeDrawers();
        if (LocationTrackerHolder.getInstance().hasActiveSession())
            LocationTrackerHolder.getInstance().endSession();

        // Clears the shared transaction so a later registerCollapsible can only use one begun
        // after resuming.
        fragmentTransaction = null;
    }

    /**
     * Runs after onCreate and before onResume. A root page may prompt for a rating and starts a
     * node refresh, then every page builds its UI. onResume follows and builds it again for
     * non-voucher pages.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mDrawerToggle != null)
            mDrawerToggle.syncState();

        // The rating check also advances the launch counter, so it runs once per creation of the
        // root page.
        if (rootActivity) {

            if (shouldShowRating())
                showRateDialog();

            browserController.refreshNode(currentNode, null);
        }

        clearAllFragments();
        renderUI();
    }

    /**
     * Restarts the timers with a 60,000 ms first delay and, on the root page, handles
     * return-to-root, the drawer lock, ticket auto-activation and bucket cleanup. It then finishes
     * or rebuilds the page.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (idleHandler != null)
            idleHandler.postDelayed(idleRunnable, 60000L);

        if (voucherRefreshHandler != null && isVoucher) {
            voucherRefreshHandler.postDelayed(voucherRefresher, 60000L);
        }

        if (refreshHandler != null)
            refreshHandler.postDelayed(refreshRunnable, 60000L);

        invalidateOptionsMenu();

        if (rootActivity) {

            // Returning to the root after a "home" or logout refreshes its node, and the flag is
            // then cleared.
            if (AppData.shouldReturnToRoot()) {
                browserController.refreshNode(currentNode, null);
            }

            // Clearing the flag here, before the shouldReturnToRoot check below, keeps the root
            // itself from finishing; only the pages above it finish as they resume.
            AppData.setReturnToRoot(false);

            if (drawerLayout != null) {

                if (hasDrawer) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                } else {
                    drawerLayout.closeDrawers();
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }

            // Resuming the root resets the navigation level to 1.
            AppData.setNavigationLevel(1);
            String autoActivateMessage = TicketUtils.autoActivateTickets();

            if (!autoActivateMessage.isEmpty()) {
                Toast.makeText(this, autoActivateMessage, Toast.LENGTH_LONG).show();
            }

            ContentNode activityRootNode = ModelHolder.getInstance().getNode(nodeId);
            if (activityRootNode != null) {
                // A root page whose node lacks either bucket tag drops all saved buckets.
                if (!activityRootNode.hasTag("Bucket.ID") || !activityRootNode.hasTag("Bucket.Name"))
                    AppData.clearBuckets();
            }
        } else {
            if (drawerLayout != null) {
                drawerLayout.closeDrawers();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }

        // A non-root page resumed while the flag is set finishes at once, so the chain of pages
        // unwinds one by one back to the root.
        if (AppData.shouldReturnToRoot())
            finish();

        if (LocationHolder.getLifecycleListener().isAppInForeground())
            LocationTrackerHolder.getInstance().beginSession();

        // Voucher pages are re-rendered only when the clock check finds tampering, which expires
        // the voucher. Other pages always re-render.
        if (!isVoucher || VoucherClockCheck.checkClockTampering(this, nodeId)) {
            clearAllFragments();
            renderUI();
        }

        updateBottomContainerVisibility();
    }

    /**
     * Saves the model whenever the page stops, so iterator and refresh changes made while it was
     * shown are kept.
     */
    @Override
    public void onStop() {
        ModelHolder.getInstance().saveNodes();
        super.onStop();
    }

    /**
     * These labels are what onCreateOptionsMenu shows and what onOptionsItemSelected compares
     * titles against; changing a cached string changes both together.
     */
    private void loadStrings() {
        refreshLabel = DataCacheHolder.getInstance().getString("Refresh");
        ticketsLabel = DataCacheHolder.getInstance().getString("TicketsAndVouchers");
        homeLabel = DataCacheHolder.getInstance().getString("Home");
        accountLabel = DataCacheHolder.getInstance().getString("MyAccount");
        languageLabel = DataCacheHolder.getInstance().getString("SelectLanguage");
        scanLabel = DataCacheHolder.getInstance().getString("ScanBarcode");
    }

    public void closeDrawer() {

        if (drawerLayout != null)
            drawerLayout.closeDrawers();
    }

    /**
     * The text argument is not read; the re-render works from the model's current children.
     */
    public void onAutoCompleteUpdate(String autoCompleteStr) {
        renderAutoComplete();
    }

    /**
     * Switches the page to another node and rebuilds it. Voucher colours are reapplied afterwards
     * because renderUI re-reads currentNode, and the tab adapter is told to refresh when tabs
     * exist.
     */
    public void reloadNode(String nodeId) {

        this.nodeId = nodeId;
        clearAllFragments();
        renderUI();

        if (ConfigFactory.createConfig().useVoucherColours()) {
            applyVoucherColours(currentNode);
        }

        if (tabPagerAdapter != null)
            tabPagerAdapter.notifyDataSetChanged();
    }

    public boolean isRootActivity() {
        return rootActivity;
    }

    /**
     * Copies the node's styling into fields and sets up page-level behaviour: voucher state,
     * bucket registration, colours and header, barcode prefetch, the refresh timer, and the swipe
     * and update locks. A node without tags is left unstyled, with voucher handling, swipe
     * disabling and everything else skipped.
     */
    private void applyNodeStyle(final ContentNode node) {

        if (!node.hasTags())
            return;

        if (node.getType().equalsIgnoreCase("Node.Voucher")) {

            isVoucher = true;

            VoucherFilter.VoucherState state = VoucherFilter.VoucherState.EXPIRED;
            // The epoch expiry means not yet activated (AVAILABLE). A later expiry means ACTIVE,
            // and an expiry at or before now means EXPIRED. For example, an expiry one hour ahead
            // gives ACTIVE.
            if (node.getExpiry().equals(new Date(0L))) {
                state = VoucherFilter.VoucherState.AVAILABLE;
            } else if (node.getExpiry().after(DateUtils.now())) {
                state = VoucherFilter.VoucherState.ACTIVE;
            }
            node.setVoucherState(state);
        }

        if (node.hasTag("Bucket.ID") && node.hasTag("Bucket.Name")) {

            // Both values must be non-empty for the page to count as having a bucket; this check
            // is needed because the tag test only proves the tags exist.
            bucketId    = node.getTagValueContaining("Bucket.ID");
            bucketName  = node.getTagValueContaining("Bucket.Name");

            if (!bucketId.isEmpty() && !bucketName.isEmpty()) {

                hasBucket = true;

                // Add my bucket to the saved bucket list
                ArrayList<NodeTree> myBuckets = AppData.getBuckets();

                // Bucket ids are compared without case, and a new bucket is stored only when no
                // saved one matches.
                boolean hasId = false;
                for (NodeTree nodeTree : myBuckets) {
                    if (nodeTree.getId().equalsIgnoreCase(bucketId))
                        hasId = true;
                }

                if(!hasId) {
                    myBuckets.add(new NodeTree(bucketName, bucketId));
                    AppData.setBuckets(myBuckets);
                }
            }
        }

        // With node styles on, colours and header come from the app-wide style cache, not the
        // node's tags. The root page also takes the wallpaper, and voucher pages take the voucher
        // background.
        if (ConfigFactory.createConfig().useNodeStyles()) {

            backgroundColor         = StyleCacheHolder.getInstance().getAppBackgroundColour();
            foregroundColor         = StyleCacheHolder.getInstance().getAppForegroundColour();
            headerBackgroundColor   = StyleCacheHolder.getInstance().getAppHeaderBackgroundColour();
            headerForeground        = StyleCacheHolder.getInstance().getAppHeaderForegroundColour();
            headerImage             = StyleCacheHolder.getInstance().getAppHomeHeaderImageUri();

            if (rootActivity) {
                backgroundImage         = StyleCacheHolder.getInstance().getAppWallpaperUri();
            } else {
                if(isVoucher)
                    backgroundColor = StyleCacheHolder.getInstance().getAppTicketVoucherBackgroundColour();
            }

            headerFontName          = StyleCacheHolder.getInstance().getAppHeaderFontName();
            headerFontSize          = StyleCacheHolder.getInstance().getAppHeaderFontSize();

        } else {

            // Each tag present overrides the field; a missing tag keeps the current value, often
            // the empty default.
            if (node.hasTag("Style.Body.BackgroundColor"))
                backgroundColor = node.getTagValue("Style.Body.BackgroundColor");

            if (node.hasTag("Style.Body.ForegroundColor"))
                foregroundColor = node.getTagValue("Style.Body.ForegroundColor");

            if (node.hasTag("Style.Header.BackgroundColor"))
                headerBackgroundColor = node.getTagValue("Style.Header.BackgroundColor");

            if (node.hasTag("Style.Header.ForegroundColor"))
                headerForeground = node.getTagValue("Style.Header.ForegroundColor");

            if (node.hasTag("Style.Body.BackgroundImage"))
                backgroundImage = node.getTagValue("Style.Body.BackgroundImage");

            // A header image value of "Replacement" (any case) is ignored.
            if (node.hasTag("Style.Header.Image") && !node.getTagValue("Style.Header.Image").equalsIgnoreCase("Replacement"))
                headerImage = node.getTagValue("Style.Header.Image");

            if (node.hasTag("Style.Header.FontName"))
                headerFontName = node.getTagValue("Style.Header.FontName");

            if (node.hasTag("Style.Header.FontSize"))
                headerFontSize = node.getTagValue("Style.Header.FontSize");

            if (ConfigFactory.createConfig().useVoucherColours()) {
                applyVoucherColours(node);
            }
        }

        if (node.hasTag("Style.Header.Text"))
            headerText = node.getTagValue("Style.Header.Text");

        if (node.hasTag("Style.Icon"))
            node.getTagValue("Style.Icon");

        node.hasTag("Style.Page.HideDividers");

        if (node.hasTag("Style.Header.BackgroundImage"))
            headerBackgroundImage = node.getTagValue("Style.Header.BackgroundImage");

        if (node.hasTag("Style.PrefetchImages")) {

            // Barcode images are prefetched at screen width, and only while the app is in the
            // foreground.
            BarcodeRenderer prefetcher = new BarcodeRenderer(node, DisplayUtils.getScreenWidth(this));

            if (LocationHolder.getLifecycleListener().isAppInForeground())
                prefetcher.startPrefetch();
        }

        if (node.hasTag("Style.Page.RefreshUIInterval")) {

            // The tag value must be a plain integer, since parseInt throws otherwise; 0 or a
            // negative value sets no timer.
            final int interval = Integer.parseInt(node.getTagValue("Style.Page.RefreshUIInterval"));

            if (interval > 0) {

                timber.log.Timber.d("Setting a refresh timer for %d minutes", interval);

                refreshHandler = new Handler();
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        clearAllFragments();
                        reloadNode(node.getNodeId());
                        // After the first run, which onResume posts after 60,000 ms, the timer
                        // repeats every interval × 1000 ms. For example, 30 gives 30,000 ms
                        // between reloads.
                        refreshHandler.postDelayed(refreshRunnable, interval * 1000);
                    }
                };
            }
        }

        if (node.hasTag("Style.Page.DisableBackButton"))
            node.getTagValue("Style.Page.DisableBackButton").equalsIgnoreCase("1");

        if (node.hasTag("Style.Page.DisableScrolling"))
            node.getTagValue("Style.Page.DisableScrolling").equalsIgnoreCase("1");

        // The root page saves its styling to AppData, which other pages use as header colour
        // fallbacks in updateHeader.
        if (rootActivity) {
            AppData.setBackgroundColor(backgroundColor);
            AppData.setBackgroundImage(backgroundImage);
            AppData.setForegroundColor(foregroundColor);
            AppData.setHeaderFontName(headerFontName);
            AppData.setHeaderBackgroundColor(headerBackgroundColor);
            AppData.setHeaderForegroundColor(headerForeground);
            AppData.setHeaderBackgroundImage(headerBackgroundImage);
        }

        // Voucher pages and nodes tagged DisableUpdate lose pull-to-refresh and the refresh menu
        // item. swipeRefresh must already be looked up, as onCreate does before setupToolbar.
        if (node.hasTag("DisableUpdate") || isVoucher) {

            updateDisabled = true;
            swipeDisabled = true;

            swipeRefresh.setEnabled(false);
            timber.log.Timber.d("Swipe refresh disabled");
        }
    }

    /**
     * Removes the stored login, clears the model and preferences, and resets the last-update time
     * to the epoch so the next update is a full one. A non-root page then unwinds to the root; the
     * root refreshes its own node.
     */
    public void logout() {

        timber.log.Timber.d("Logging out the user");
        StorageHolder.getInstance().remove("AuthHeader");

        Toast.makeText(getApplicationContext(), DataCacheHolder.getInstance().getString("YouHaveBeenLoggedOut"), Toast.LENGTH_SHORT).show();

        // Clear the cache
        ModelHolder.getInstance().clearDb();
        VoucherFilter.filterValidNodes(ModelHolder.getInstance().getVouchers());
        AppData.setLastUpdate(new Date(0L));

        // Terms are marked as accepted only when screen locking is enabled.
        AppData.setTermsAccepted(ConfigFactory.createConfig().isScreenLockEnabled());
        AppData.clearPreferences();
        AppData.setFocusedControlId("");

        // The return-to-root flag makes every page above the root finish as it resumes, as with
        // the home item.
        if (!rootActivity) {

            AppData.setReturnToRoot(true);
            finish();

        } else {

            browserController.refreshNode(currentNode, null);
        }
    }

    /**
     * Flips a known collapse set and applies the new state; unknown ids are ignored. For example,
     * a set starting at DefaultState "1" (true) becomes false on the first toggle, which shows its
     * hidden group and hides its shown group.
     */
    public void toggleCollapse(String ID) {
        if (collapseStates.containsKey(ID)) {

            Boolean state = !collapseStates.get(ID);
            collapseStates.put(ID, state);

            if (!state) {
                applyCollapseState(ID, hiddenCollapsibles, true);
                applyCollapseState(ID, shownCollapsibles, false);
            } else {
                applyCollapseState(ID, hiddenCollapsibles, false);
                applyCollapseState(ID, shownCollapsibles, true);
            }
        }
    }

    /**
     * Shows or hides every fragment in one set's group in a new transaction. It is skipped while
     * the app is in the background, and any failure while committing is logged rather than thrown.
     */
    private void applyCollapseState(String ID, HashMap<String, ArrayList<Fragment>> controlSet, Boolean state) {

        ArrayList<Fragment> fragArray;

        try {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (fragmentTransaction == null)
                return;

            // Background pages commit nothing, so the visibility is applied only when
            // refreshIterators or a toggle runs in the foreground.
            if (!LocationHolder.getLifecycleListener().isAppInForeground())
                return;

            fragArray = controlSet.get(ID);
            if (fragArray != null) {
                for (Fragment fragment : fragArray) {
                    if (state) {
                        fragmentTransaction.show(fragment);
                    } else {
                        fragmentTransaction.hide(fragment);
                    }
                }
                // Committed only when the set has fragments; otherwise the begun transaction is
                // dropped.
                fragmentTransaction.commit();
            }

        } catch (Exception e) {

            timber.log.Timber.e(e.getLocalizedMessage());
        }
    }

    /**
     * When the config clears the basket on back, it is emptied only if a footer node is a
     * DynamicBasket, because only such pages hold a basket.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppData.setNavigationLevel(1);

        if (ConfigFactory.createConfig().clearBasketOnBack()) {
            if (!footerNodes.isEmpty()) {
                for (ContentNode node : footerNodes) {
                    if (node.getTagValue("Node.Type").equalsIgnoreCase("DynamicBasket")) {
                        AppData.getBasket().clear();
                    }
                }
            }
        }
    }

    /**
     * Launches the scanner straight away when the camera permission is granted; otherwise it asks
     * first and shows a rationale toast when the request is refused.
     */
    public void startScan(final Activity activity, final Handler handler, final String helperText) {

        if (!PermissionsHolder.getInstance().hasCameraPermission()) {
            requestCameraPermission(new CameraPermissionCallback() {
                @Override
                public void onPermissionResult(boolean granted, boolean showRequest) {
                    // The scanner is also launched when showRequest is true, even if granted is
                    // false.
                    if (granted || showRequest) {
                        launchBarcodeScanner(activity, handler, helperText);
                    } else {
                        Toast.makeText(activity, DataCacheHolder.getInstance().getString("BarcodeScanningCameraPermissionRationale"), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            launchBarcodeScanner(activity, handler, helperText);
        }
    }

    /**
     * The handler is kept for onActivityResult, which messages it once a scan returns; the
     * orientation lock, beep and helper text are passed to the capture activity.
     */
    private void launchBarcodeScanner(Activity activity, Handler handler, String helperText) {

        this.scanResultHandler = handler;
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(true);
        integrator.setCaptureActivity(BarcodeScannerActivity.class);
        integrator.addExtra("helper_text", helperText);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);
        timber.log.Timber.d("BrowserActivity onActivityResult hit");

        // Web payment results are handled only when both the request code and the result code are
        // 4722. The result is stored first, so it rides on the postback query.
        if (requestCode == 4722 && resultCode == 4722) {

            // Returning from webpayment
            WebPaymentResult result = data.getParcelableExtra("web_payment_result");

            // The result is stored before postbackQuery runs, so it is available when the query is
            // dispatched.
            AppData.setPaymentResult(result);
            postbackQuery();
        }

        // Result from the barcode scanner
        if (requestCode == IntentIntegrator.REQUEST_CODE) {

            // Parsing needs the scanner's own request code; results with other codes skip this
            // block.
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (intentResult != null) {
                // handle scan result

                if (intentResult.getContents() == null) {

                    // No contents means the user cancelled: scanCancelled is set and scanResult
                    // keeps its earlier value.
                    Toast.makeText(this, DataCacheHolder.getInstance().getString("Cancelled"), Toast.LENGTH_LONG).show();
                    scanCancelled = true;

                } else {
                    this.scanResult = intentResult.getContents();
                }
            }

            if (scanResultHandler != null) {
                // An empty message is sent; the receiver reads scanResult or scanCancelled from
                // this activity.
                scanResultHandler.sendMessage(scanResultHandler.obtainMessage());
            }
        }
    }

    /**
     * Sends the stored postback query once as a Query request, clearing it before dispatch so a
     * second result cannot repeat it. Without a stored query only an error is logged.
     */
    private void postbackQuery() {

        Map<String, String> parameters = new HashMap<>();

        if (!AppData.getPostbackQuery().isEmpty()) {

            parameters.put("InitType", "Query");
            parameters.put("Query", AppData.getPostbackQuery());

            //Clear value
            AppData.setPostbackQuery("");

            browserController.dispatchRequest(null, parameters);

        } else {
            timber.log.Timber.e("Error: We don't have a postback Uri.");
        }
    }

    /**
     * A field initialiser, so it exists before onCreate installs the touch listener that registers
     * it.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // Pull-to-refresh works only when the list is scrolled fully to the top and the page
            // has not disabled it.
            swipeRefresh.setEnabled(mainScroll.getScrollY() == 0 && !swipeDisabled);
        }
    };

    /**
     * Builds the generated nodes for every iterator child of the page and returns them in one
     * list. It is empty when there are no iterators or none produce nodes; the caller saves the
     * result to the model and splits it per iterator with filterChildren.
     */
    private ArrayList<ContentNode> loadIteratorNodes() {

        ArrayList<ContentNode> iterationNodeList = new ArrayList<>();

        ArrayList<ContentNode> nodeChildren = ModelHolder.getInstance().getChildren(nodeId);
        for (ContentNode node : nodeChildren) {

            if (node.getType().equalsIgnoreCase("Node.Iterator")) {

                IteratorHelper.IteratorType iterationType;

                try {
                    // An unknown iterator type name falls back to NoVouchers.
                    iterationType = IteratorHelper.IteratorType.valueOf(node.getIteratorType());
                } catch (IllegalArgumentException e) {
                    iterationType = IteratorHelper.IteratorType.NoVouchers;
                }

                // Voucher lists are filtered again for each iterator, before the AppData voucher
                // counts below are read.
                VoucherFilter.filterValidNodes(ModelHolder.getInstance().getVouchers());

                ArrayList<ContentNode> subNodes = ModelHolder.getInstance().getChildren(node.getNodeId());
                ArrayList<ContentNode> resubmittedNodes = null;

                switch (iterationType) {

                    case ActiveVouchers:

                        // The three voucher list types build their nodes the same way, with 1 as
                        // the third argument.
                        resubmittedNodes = IteratorHelper.buildIteratedNodes(node, subNodes, 1);
                        break;

                    case AvailableVouchers:

                        resubmittedNodes = IteratorHelper.buildIteratedNodes(node, subNodes, 1);
                        break;

                    case ExpiredVouchers:

                        resubmittedNodes = IteratorHelper.buildIteratedNodes(node, subNodes, 1);
                        break;

                    case NoVouchers:

                        // "No" types yield the first iteration only when the named voucher lists
                        // are empty. For example, NoActiveVouchers shows its placeholder only
                        // while there are no active vouchers.
                        if (AppData.getActiveVouchers().size() == 0 && AppData.getAvailableVouchers().size() == 0 && AppData.getExpiredVouchers().size() == 0) {
                            resubmittedNodes = IteratorHelper.getFirstIteration(node, subNodes);
                        }
                        break;

                    case NoActiveVouchers:

                        if (AppData.getActiveVouchers().size() == 0) {
                            resubmittedNodes = IteratorHelper.getFirstIteration(node, subNodes);
                        }
                        break;

                    case NoAvailableVouchers:

                        if (AppData.getAvailableVouchers().size() == 0) {
                            resubmittedNodes = IteratorHelper.getFirstIteration(node, subNodes);
                        }
                        break;

                    case NoActiveOrAvailableVouchers:

                        if (AppData.getActiveVouchers().size() == 0 && AppData.getAvailableVouchers().size() == 0) {
                            resubmittedNodes = IteratorHelper.getFirstIteration(node, subNodes);
                        }
                        break;

                    case NoExpiredVouchers:

                        if (AppData.getExpiredVouchers().size() == 0) {
                            resubmittedNodes = IteratorHelper.getFirstIteration(node, subNodes);
                        }
                        break;

                    case TicketTransferAvailable:

                        // Transfer-enabled iterators keep only the subnodes that filterIfEnabled
                        // returns.
                        resubmittedNodes = IteratorHelper.filterIfEnabled(subNodes);
                        break;

                    case NoTicketTransferAvailable:

                        // The subnodes are added as they are, after passThrough has been called on
                        // them; resubmittedNodes stays null.
                        IteratorHelper.passThrough(subNodes);
                        iterationNodeList.addAll(subNodes);
                        break;
                }

                if (resubmittedNodes != null) {
                    iterationNodeList.addAll(resubmittedNodes);
                }
            }
        }

        return iterationNodeList;
    }

    /**
     * Keeps the pager and the adapter's own selection in step when a tab is tapped.
     */
    class TabSelectionListener implements TabLayout.OnTabSelectedListener {

        ViewPager viewPager;

        TabSelectionListener(ViewPager vp) {
            viewPager = vp;
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The pager scrolls with animation, and the adapter is told separately because its
            // selection is tracked apart from the pager's.
            viewPager.setCurrentItem(tab.getPosition(), true);
            tabPagerAdapter.selectTab(tab.getPosition());
        }
    }

    /** Drops the fragments so the orderable node is rebuilt, as clearAllFragments. */
    public void refreshOrderableNode() {
        clearAllFragments();
    }

    /** Rebuilds the page for the node, as reloadNode. */
    public void refreshPage(String nodeId) {
        reloadNode(nodeId);
    }

    /** Goes home as the menu's home item does: sets the return-to-root flag and finishes. */
    public void showHome() {
        AppData.setReturnToRoot(true);
        finish();
    }
}
