/*
 * Shows one map page: onCreate reads the page node's id from the launching intent, gathers its
 * context-menu children and its GeoTag child, and reads style attributes into string fields via
 * setupToolbar. onPostCreate then places a MapFragment, clears any tracked fragments and calls
 * renderUi, which applies the header and body style and turns each sorted, group-expanded child
 * into a fragment, drawer entries or bottom-sheet tabs. The style fields must be filled by
 * readStyles before applyHeaderStyle reads them, and drawerLayout must be found before either
 * renderUi or applyHeaderStyle runs. The activity is pushed on AppData's activity stack when
 * created and popped when destroyed.
 */
package net.synoto.android.render;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestBuilder;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;
import net.synoto.android.BaseActivity;
import net.synoto.android.image.DrawableFactory;
import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.AnalyticsTrackerHolder;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.LocationHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.PermissionsHolder;
import net.synoto.android.locator.LocationTrackerHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.models.CoreMapMarker;
import net.synoto.android.util.AssetReader;
import net.synoto.android.util.DisplayUtils;
import net.synoto.android.render.fragments.LabelCell;
import net.synoto.android.render.fragments.MapFragment;
import net.synoto.android.render.fragments.MediaImageFragment;
import net.synoto.android.render.fragments.NodeCellFragment;
import net.synoto.android.render.image.BarcodeRenderer;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;

/**
 * Draws a map page, one whose node has a Node.GeoTag child: the map, with the node's cells and tabs.
 */
public class RenderActivity extends BaseActivity {

    /**
     * The toolbar used to display the header and other global displays.
     */
    private Toolbar toolbar;

    /**
     * This is the drawer layout for this UI
     */
    private DrawerLayout drawerLayout;

    /**
     * Ties the drawer to the toolbar's home button; created in setupToolbar and synced in
     * onPostCreate.
     */
    private ActionBarDrawerToggle drawerToggle;

    private NavigationEngine navigationEngine;
    /**
     * Children of type Node.FormControls.ContextItem, collected in onCreate and turned into
     * toolbar menu items by onCreateOptionsMenu.
     */
    private ArrayList<ContentNode> contextItems = new ArrayList<>();
    /**
     * Last fragment transaction begun by addFragmentToLayout; set to null again in onPause.
     */
    private FragmentTransaction currentTransaction;
    /**
     * GeoTag.RegionChangeUri of the page's GeoTag child; with geoTagNodeId it is handed to the
     * MapFragment in onPostCreate.
     */
    private String regionChangeUri = "";
    private String geoTagNodeId;

    /**
     * Every fragment added through addFragmentToLayout, keyed by node id, so clearFragments can
     * remove them all in one transaction.
     */
    private Map<String, Fragment> fragmentsByNodeId = new HashMap<>();

    /**
     * Id of the page node, taken from the "NodeID" intent extra; its node is rootNode and its
     * children are what renderUi draws.
     */
    private String nodeId;
    /**
     * Style values read from the root node by readStyles; an empty string means the attribute was
     * absent and applyHeaderStyle then uses a default or skips that step.
     */
    private String bodyBackgroundColor = "";
    private String bodyBackgroundImage = "";
    private String bodyForegroundColor = "";

    private String headerBackgroundColor = "";
    private String headerFontName = "";
    private String headerFontSize = "";
    private String headerText = "";
    private String headerForegroundColor = "";
    private String headerImage = "";
    private String headerBackgroundImage = "";
    private ContentNode rootNode;
    /**
     * Built by setupTabs from a Node.Container.Tabs child.
     */
    NodeTabsAdapter tabsAdapter;
    /**
     * Created in onPostCreate; the location button and addMapMarker talk to the map through it.
     */
    MapFragment mapFragment;

    /**
     * Logout the current user
     */
    private void logout() {
        Timber.d("Logging out the user");

        // Removing the stored auth header is what ends the session.
        StorageHolder.getInstance().remove("AuthHeader");

        Toast.makeText(getApplicationContext(), DataCacheHolder.getInstance().getString("YouHaveBeenLoggedOut"), Toast.LENGTH_SHORT).show();
        // Reloads the page node now that the user is logged out.
        navigationEngine.refreshNode(rootNode, null);

        // Resets the terms-accepted flag to the configured default value.
        AppData.setTermsAccepted(ConfigFactory.createConfig().getTermsAccepted());
    }

    /**
     * Show the fragment in the proper location
     *
     * @param node     is needed for styling if any
     * @param fragment is the new fragment to add
     */
    private void addNodeFragment(ContentNode node, Fragment fragment) {
        // Cell fragments go into the main flexbox container; drawer fragments go to
        // R.id.left_drawer through addFragmentToLayout directly.
        addFragmentToLayout(fragment, R.id.flexbox_container, node);
    }

    /**
     * Returns the list with each Node.Group's children placed right after the group. Each child
     * gets order group order + 0.1, e.g. group at 3 gives children 3.1, which falls after the
     * group at 3 and before a sibling at 4. Children are added ahead of the original nodes and the
     * stable sort keeps their own sorted order among the equal 3.1 values. The group node stays in
     * the list, and each child's order value is overwritten through setOrder.
     */
    private ArrayList<ContentNode> expandGroupNodes(ArrayList<ContentNode> nodes) {
        ArrayList<ContentNode> ret = new ArrayList<>();

        for (ContentNode iNode : nodes) {
            if (iNode.getType().equalsIgnoreCase("Node.Group")) {

                // Output group children in order
                ArrayList<ContentNode> gNodes = ModelHolder.getInstance().getChildren(iNode.getId());
                gNodes = NodeSorter.sortByOrder(gNodes);
                for (ContentNode gNode : gNodes) {
                    gNode.setOrder(iNode.getOrder() + .1f);
                    ret.add(gNode);
                }
            }
        }
        ret.addAll(nodes);
        ret = NodeSorter.sortByOrder(ret);

        return ret;
    }

    /**
     * Setup a tab node to be displayed with sub children.
     *
     * @param nodeId is the parent ID for these tabs
     */
    private void setupTabs(String nodeId) {
        // Each child of the tabs node becomes one page, numbered from 0 in the order getChildren
        // returns them.
        ViewPager viewPager = (ViewPager) findViewById(R.id.bottomsheet_viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.bottomsheet_tabs);

        ArrayList<ContentNode> tNodes = ModelHolder.getInstance().getChildren(nodeId);

        tabsAdapter = new NodeTabsAdapter(getSupportFragmentManager());
        int counter = 0;
        for (ContentNode tNode : tNodes) {
            tabsAdapter.addNode(counter, tNode);
            counter++;
        }

        viewPager.setAdapter(tabsAdapter);
        // Keeps two pages on each side of the current page alive, so switching between nearby tabs
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(2);

        // Links the tab strip to the pager so the tabs follow the adapter's pages, then makes the
        // strip visible.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the header style retrieving any bound data as necessary.
     *
     * @param node is the relevant holding for all styling and header styling.
     */
    private void applyHeaderStyle(final ContentNode node) {
        // Reads the fields filled by readStyles; header image takes priority over header text,
        // then header background, body background and the hide flag are applied in turn.
        final ActionBar actionbar = getSupportActionBar();

        if (!headerImage.isEmpty()) {

            // The prefix "system:icon" uses the app's launcher icon instead of loading an image.
            if (headerImage.startsWith("system:icon")) {
                Timber.d("Show system icon");
                toolbar.setLogo(R.mipmap.ic_launcher);
            } else {
                Timber.d("Try to handle header image from Glide");

                int widthRec = toolbar.getLayoutParams().width;
                int heightRec = toolbar.getLayoutParams().height;

                // Negative layout sizes such as MATCH_PARENT or WRAP_CONTENT are turned into
                // Integer.MIN_VALUE, which Glide treats as "load at original size".
                if (widthRec < 0) widthRec = Integer.MIN_VALUE;
                if (heightRec < 0) heightRec = Integer.MIN_VALUE;

                RequestBuilder<Bitmap> req = com.bumptech.glide.Glide.with(AppContextHolder.getContext()).asBitmap();
                req.load(headerImage);
                // The load is asynchronous, so the logo appears only once onResourceReady runs,
                // after this method has returned.
                req.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(widthRec, heightRec) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
                        RenderActivity.this.toolbar.setLogo(new BitmapDrawable(getResources(), resource));
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
                if (actionbar != null) {
                    Timber.d("Should be on home screen so disable actionbar Home");
                    actionbar.setDisplayHomeAsUpEnabled(false);
                }
            }

            // With a header image the title text is blanked so it does not sit next to the logo.
            Timber.d("We have a header image so title is cleared");
            if (actionbar != null) {
                actionbar.setTitle("");
            }
        } else {

            Timber.d("Show the header text.");

            int fontColorVal = 0;

            // Without a header foreground colour the text is black on the light theme and white
            // otherwise; a set value goes through Color.parseColor.
            if (headerForegroundColor.isEmpty()) {
                Timber.d("No colour defined, using default colours. Dump this code?");

                if (ConfigFactory.createConfig().getTheme() == AppData.Theme.LIGHT)
                    fontColorVal = getResources().getColor(R.color.colorBlack);
                else
                    fontColorVal = getResources().getColor(R.color.white);
            } else
                fontColorVal = Color.parseColor(headerForegroundColor);

            toolbar.setTitleTextColor(fontColorVal);

            if (!headerFontName.isEmpty()) {

                Timber.d("We have Style header font name");

                // The custom title view is used only when a header font name is set; otherwise the
                // action bar's own title shows the header text or node name.
                TextView toolbarTitle = (TextView) findViewById(R.id.toolbarTitle);

                if (toolbarTitle != null) {
                    Timber.d("Found a Toolbar title");

                    if (node.hasAttribute("Style.Header.FontName")) {
                        // The font name maps to a .ttf file of the same name in the app assets,
                        // e.g. "Roboto" loads "Roboto.ttf".
                        Typeface tf = Typeface.createFromAsset(getAssets(), node.getAttribute("Style.Header.FontName") + ".ttf");
                        if (tf != null) {
                            toolbarTitle.setTypeface(tf, Typeface.NORMAL);
                            toolbarTitle.setVisibility(View.VISIBLE);
                        }
                    }

                    // Header text from the style wins; with none the node's name is shown, passed
                    // through AssetReader.formatText.
                    if (headerText.isEmpty()) {
                        toolbarTitle.setText(AssetReader.formatText(node.getName()));
                        Timber.d("Set the mToolbar text to the node name: %s", node.getName());
                    } else {
                        toolbarTitle.setText(AssetReader.formatText(headerText));
                        Timber.d("Set the mToolbar text to the style header: %s", headerText);
                    }

                    if (!headerFontSize.isEmpty()) {
                        // AssetReader.parseFontSize turns the style string into a size in scaled
                        // pixels.
                        toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, AssetReader.parseFontSize(headerFontSize));
                    }
                    toolbarTitle.setTextColor(fontColorVal);
                    // The custom title view replaces the built-in title, so the action bar's own
                    // title is switched off.
                    actionbar.setDisplayShowTitleEnabled(false);
                } else {
                    Timber.d("Can't find mToolbar title");

                    if (actionbar != null) {
                        // Custom title view not found in the layout: falls back to the action bar
                        // title, same text rules.
                        if (headerText.isEmpty()) {
                            Timber.d("Set the actionbar text to the node name: %s", node.getName());
                            actionbar.setTitle(node.getName());
                        } else {
                            Timber.d("Set the actionbar text to the header text: %s", headerText);
                            actionbar.setTitle(headerText);
                        }
                        actionbar.setDisplayShowTitleEnabled(true);
                    }
                }
            } else if (actionbar != null) {
                Timber.d("Style Font name is empty");

                if (headerText.isEmpty()) {
                    Timber.d("Style Header text is empty so show the toolbar title string");
                    actionbar.setTitle(node.getName());
                } else {
                    Timber.d("Show style header text");
                    actionbar.setTitle(headerText);
                }
                actionbar.setDisplayShowTitleEnabled(true);
            }
        }
        if (actionbar != null) {
            // Header background is the style colour if set, otherwise white on the light theme and
            // black on the dark one.
            if (!headerBackgroundColor.isEmpty()) {
                Timber.d("Style header background colour not empty");

                int headerColor = Color.parseColor(headerBackgroundColor);
                ColorDrawable colorDrawable = new ColorDrawable(headerColor);
                actionbar.setBackgroundDrawable(colorDrawable);
            } else {
                Timber.d("Style header background colour IS empty");

                int themeColor;
                if (ConfigFactory.createConfig().getTheme() == AppData.Theme.LIGHT) {
                    themeColor = getResources().getColor(R.color.white);
                } else {
                    themeColor = getResources().getColor(R.color.black);
                }
                ColorDrawable colorDrawable = new ColorDrawable(themeColor);
                actionbar.setBackgroundDrawable(colorDrawable);
            }
        }

        // Applied after the colour, so once the image loads it replaces the colour background.
        if (!headerBackgroundImage.isEmpty()) {
            Timber.d("style header background image is NOT empty so Glide ftw");
            try {
                // Width is the full screen width; height is the action bar's measured height,
                // which is 0 before layout and then becomes Integer.MIN_VALUE so Glide loads the
                // original size.
                int actionbarWidth = DisplayUtils.getScreenWidth(this);
                int actionbarHeight = actionbar.getHeight();

                if (actionbarWidth < 0) actionbarWidth = Integer.MIN_VALUE;
                if (actionbarHeight <= 0) actionbarHeight = Integer.MIN_VALUE;

                RequestBuilder<Bitmap> req = com.bumptech.glide.Glide.with(AppContextHolder.getContext()).asBitmap();
                req.load(headerBackgroundImage);
                req.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(actionbarWidth, actionbarHeight) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> anim) {
                        actionbar.setBackgroundDrawable(DrawableFactory.getInstance().createDrawable(resource));
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
            } catch (Exception ex) {
                Timber.e(ex.getLocalizedMessage());
            }
        }

        // Body colour goes through DisplayUtils.parseColor and is set on the drawer layout, the
        // root of this page.
        if (!bodyBackgroundColor.isEmpty()) {
            int bodyColor = DisplayUtils.parseColor(bodyBackgroundColor);

            drawerLayout.setBackgroundColor(bodyColor);
        }
        if (!bodyBackgroundImage.isEmpty()) {
            Timber.d("Background image is NOT empty. Get it from Glide");
            // Same negative-size to Integer.MIN_VALUE rule as the header image; the loaded bitmap
            // replaces any body colour.
            int drawerWidth = drawerLayout.getLayoutParams().width;
            int drawerHeight = drawerLayout.getLayoutParams().height;

            if (drawerWidth < 0) drawerWidth = Integer.MIN_VALUE;
            if (drawerHeight < 0) drawerHeight = Integer.MIN_VALUE;

            RequestBuilder<Bitmap> req = com.bumptech.glide.Glide.with(AppContextHolder.getContext()).asBitmap();
            req.load(bodyBackgroundImage);
            req.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(drawerWidth, drawerHeight) {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> anim) {
                    RenderActivity.this.drawerLayout.setBackground(DrawableFactory.getInstance().createDrawable(resource));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            });
        }
        // Style.Header.Hide set to "1" takes the toolbar out of the drawer layout entirely.
        if (node.hasAttributes() && node.getAttribute("Style.Header.Hide").equalsIgnoreCase("1")) {
            if (toolbar != null) {
                Timber.d("Removing toolbar");
                drawerLayout.removeView(toolbar);
            }
        }
    }

    /**
     * Read the styling attributes associated with the passed node
     *
     * @param node is the holding node with attributes
     */
    private void readStyles(ContentNode node) {

        // With no attributes every style field keeps its empty default and nothing is saved to
        // AppData.
        if (!node.hasAttributes()) return;

        if (node.hasAttribute("Style.PrefetchImages")) {
            // Prefetching starts only when Style.PrefetchImages is present and location is
            // enabled; otherwise the renderer is created and then dropped.
            BarcodeRenderer renderer = new BarcodeRenderer(node, DisplayUtils.getScreenWidth(this));

            boolean locationEnabled = LocationHolder.getInstance().isEnabled();

            if (locationEnabled) renderer.startPrefetch();
        }
        // Each field is overwritten only when its attribute exists, so absent attributes leave the
        // field at its previous value, an empty string on a new activity.
        if (node.hasAttribute("Style.Body.BackgroundColor"))
            bodyBackgroundColor = node.getAttribute("Style.Body.BackgroundColor");

        if (node.hasAttribute("Style.Body.BackgroundImage"))
            bodyBackgroundImage = node.getAttribute("Style.Body.BackgroundImage");

        if (node.hasAttribute("Style.Body.ForegroundColor"))
            bodyForegroundColor = node.getAttribute("Style.Body.ForegroundColor");

        if (node.hasAttribute("Style.Header.BackgroundColor"))
            headerBackgroundColor = node.getAttribute("Style.Header.BackgroundColor");

        if (node.hasAttribute("Style.Header.FontName"))
            headerFontName = node.getAttribute("Style.Header.FontName");

        if (node.hasAttribute("Style.Header.FontSize"))
            headerFontSize = node.getAttribute("Style.Header.FontSize");

        if (node.hasAttribute("Style.Header.Text"))
            headerText = node.getAttribute("Style.Header.Text");

        if (node.hasAttribute("Style.Header.ForegroundColor"))
            headerForegroundColor = node.getAttribute("Style.Header.ForegroundColor");

        // A header image value of "Replacement", in any case, is ignored and leaves headerImage
        // empty.
        if (node.hasAttribute("Style.Header.Image")
                && !node.getAttribute("Style.Header.Image").equalsIgnoreCase("Replacement"))
            headerImage = node.getAttribute("Style.Header.Image");

        if (node.hasAttribute("Style.Header.BackgroundImage"))
            headerBackgroundImage = node.getAttribute("Style.Header.BackgroundImage");

        // Saves the body and header styles to AppData, where code outside this activity can read
        // them; font size, header text and header image are kept only in this activity.
        AppData.setBackgroundColor(bodyBackgroundColor);
        AppData.setBackgroundImage(bodyBackgroundImage);
        AppData.setForegroundColor(bodyForegroundColor);
        AppData.setHeaderFontName(headerFontName);
        AppData.setHeaderBackgroundColor(headerBackgroundColor);
        AppData.setHeaderForegroundColor(headerForegroundColor);
        AppData.setHeaderBackgroundImage(headerBackgroundImage);
    }

    /**
     * Update the UX with sub fragments for this current passed node.
     */
    private void renderUi() {
        // Depends on onCreate having set rootNode, nodeId and drawerLayout; called from
        // onPostCreate after the map is placed.
        Timber.d("Updating TFL the grand UI");

        // With no root node or no children it returns before applyHeaderStyle, so no header
        // styling is applied either.
        if (rootNode == null) return;

        ArrayList<ContentNode> childNodes = ModelHolder.getInstance().getChildren(nodeId);

        if (childNodes.isEmpty()) {
            Timber.d("The node list is empty, stop rendering routine.");
            return;
        }

        // Sorted first so groups are expanded in order; expandGroupNodes then sorts the combined
        // list again.
        childNodes = NodeSorter.sortByOrder(childNodes);

        childNodes = expandGroupNodes(childNodes);

        // Header style is applied only once there are children to draw.
        applyHeaderStyle(rootNode);

        for (ContentNode iNode : childNodes) {
            // Fragments are added in sorted order, one transaction per node, so the container
            // shows them in that order.
            createNodeFragment(iNode);
        }
    }

    /**
     * Add the passed node as a fragment (it will be added to a layout as specified by the R.id argument.
     */
    private void addFragmentToLayout(Fragment newFragment, int containerViewId, ContentNode node) {
        // Each fragment is added and committed in its own transaction.
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

        currentTransaction = tx;
        tx.add(containerViewId, newFragment);
        tx.commit();

        // Save the fragment into our holder
        fragmentsByNodeId.put(node.getId(), newFragment);
    }

    /**
     * Picks how a child node is shown from its type, compared case-insensitively. Node or
     * Node.Link become NodeCellFragment, unless Style.Page.Drawer is set, in which case their
     * children fill the side drawer. Node.Media.Image becomes MediaImageFragment, Node.Group and
     * Node.Data.Dictionary become LabelCell, and Node.Container.Tabs becomes bottom-sheet tabs.
     * Any other type, such as Node.GeoTag, adds nothing.
     */
    private void createNodeFragment(ContentNode iNode) {

        Fragment nodeInfoFragment = null;

        // Every fragment gets its node id and parent id as arguments, so it can look its node up
        // itself.
        Bundle nodeInfo = new Bundle();
        nodeInfo.putString("NodeID", iNode.getId());
        nodeInfo.putString("ParentID", iNode.getParentId());

        if (iNode.getType().equalsIgnoreCase("Node.Link") || iNode.getType().equalsIgnoreCase("Node")) {
            if (iNode.hasAttributes() && iNode.hasAttribute("Style.Page.Drawer")) {
                // Show these in the drawer layout
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);

                ArrayList<ContentNode> gNodes = ModelHolder.getInstance().getChildren(iNode.getId());
                for (ContentNode gNode : gNodes) {
                    Bundle nodeDrawerInfo = new Bundle();
                    nodeDrawerInfo.putString("NodeID", gNode.getId());
                    nodeDrawerInfo.putString("ParentID", gNode.getParentId());

                    Fragment drawerFragment;

                    // Image children get an image fragment; every other child type in the drawer
                    // is shown as a plain cell.
                    if (gNode.getType().equalsIgnoreCase("Node.Media.Image"))
                        drawerFragment = new MediaImageFragment();
                    else
                        drawerFragment = new NodeCellFragment();

                    drawerFragment.setArguments(nodeDrawerInfo);
                    addFragmentToLayout(drawerFragment, R.id.left_drawer, gNode);
                }
                // The drawer node itself gets no cell in the main container, only its children in
                // the drawer.
                return;

            } else
                nodeInfoFragment = new NodeCellFragment();
        } else if (iNode.getType().equalsIgnoreCase("Node.Media.Image")) {
            nodeInfoFragment = new MediaImageFragment();
        } else if (iNode.getType().equalsIgnoreCase("Node.Group") || iNode.getType().equalsIgnoreCase("Node.Data.Dictionary")) {
            nodeInfoFragment = new LabelCell();
        } else {
            // Tabs are shown in the bottom sheet, other node types are not rendered here
            if (iNode.getType().equalsIgnoreCase("Node.Container.Tabs")) {
                setupTabs(iNode.getId());
            }
            return;
        }

        nodeInfoFragment.setArguments(nodeInfo);
        addNodeFragment(iNode, nodeInfoFragment);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // readStyles must run before renderUi calls applyHeaderStyle, which reads the fields it
        // fills.
        readStyles(rootNode); // Source the node that needed displaying.

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Opening or closing the drawer rebuilds the options menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                RenderActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                RenderActivity.this.invalidateOptionsMenu();
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);

        // Makes the toolbar the action bar, so getSupportActionBar in applyHeaderStyle returns it.
        setSupportActionBar(toolbar); // Set the toolbar to the default action bar
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the screen on while the terms have not been accepted.
        if (AppData.isTermsAccepted() == false) {
            this.keepScreenOn();
        }

        setContentView(R.layout.cyclehire_layout_main);

        this.navigationEngine = new NavigationEngine(this);
        // Pushed here and popped in onDestroy, so the stack's size follows the number of live
        // activities.
        AppData.getActivityStack().push(this);

        final Intent intent = getIntent();

        nodeId = intent.getStringExtra("NodeID");

        // Set by the launcher of this activity; when true the user is logged out below, before the
        // toolbar is set up.
        boolean isLoggingOut = intent.getBooleanExtra("force_logout", false); //Logout etc

        if (intent.getBooleanExtra("show_permission_rationale", false)) {
            PermissionsHolder.getInstance().showPermissionRationale(this);
        }
        final ImageButton myLocationButton = (ImageButton) findViewById(R.id.my_location_button);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map fragment only exists after onPostCreate, so taps before then do nothing.
                if (mapFragment != null) {
                    mapFragment.moveToMyLocation();
                }
            }
        });
        // Grab the node and attributes etc
        rootNode = ModelHolder.getInstance().getNode(nodeId);
        ArrayList<ContentNode> children = ModelHolder.getInstance().getChildren(nodeId);

        // Collects context items for the menu, and finds the page's GeoTag child whose id and
        // region-change URI go to the map; with several GeoTag children the last one wins.
        for (ContentNode node : children) {
            if (node.getType().equalsIgnoreCase("Node.FormControls.ContextItem"))
                contextItems.add(node);
            if (node.getType().equalsIgnoreCase("Node.GeoTag") && node.getParentId().equalsIgnoreCase(nodeId)) {
                geoTagNodeId = node.getId();
                regionChangeUri = node.getAttribute("GeoTag.RegionChangeUri");
            }
        }

        if (isLoggingOut)
            logout();

        setupToolbar();

        // Keeps the soft keyboard hidden when the page opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        AnalyticsTrackerHolder.getInstance().track(rootNode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only context items named "refresh listings" or "search", in any case, become menu items,
        // with ids 1 and 2; any other names are skipped.
        if (this.contextItems.size() > 0) {
            for (final ContentNode contextItem : this.contextItems) {
                if (contextItem.getName().equalsIgnoreCase("refresh listings")) {
                    menu.add(0, 1, 1, contextItem.getName()).setIcon(getTintedDrawable(R.drawable.ic_refresh, R.color.toolbar_icon_tint)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                } else if (contextItem.getName().equalsIgnoreCase("search"))
                    menu.add(0, 2, 2, contextItem.getName()).setIcon(getTintedDrawable(R.drawable.ic_search_white, R.color.toolbar_icon_tint)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppData.getActivityStack().pop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items with a null title are treated as the home button or other icon-only items.
        String contentDescription = (String) item.getTitle();

        if (contentDescription == null) {

            // Home opens the drawer from the start edge; any other untitled item closes it.
            if (item.getItemId() != android.R.id.home) {
                if (drawerLayout != null)
                    drawerLayout.closeDrawers();
            } else if (drawerLayout != null)
                drawerLayout.openDrawer(Gravity.START);
        } else {
            if (drawerLayout != null)
                drawerLayout.closeDrawers();

            // Matching here is case-sensitive, unlike onCreateOptionsMenu, and both cases only
            // log.
            switch (contentDescription) {
                case "search":
                    Timber.d("DHO search pressed");
                    break;

                case "Refresh listings":
                    Timber.d("Refresh listings pressed");
                    break;

            }
        }
        // Rebuilds the menu after every selection, before passing the item to the base class.
        invalidateOptionsMenu();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (drawerLayout != null)
            drawerLayout.closeDrawers();

        // Stops location tracking while the page is hidden if it is running; onResume restarts it
        // when location is enabled.
        boolean locationRunning = LocationHolder.getInstance().isRunning();

        if (locationRunning)
            LocationTrackerHolder.getInstance().pause();

        currentTransaction = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, so the toolbar, drawer and style fields are ready before the map
        // and cells are drawn.
        super.onPostCreate(savedInstanceState);

        if (this.drawerToggle != null)
            this.drawerToggle.syncState();

        final FragmentManager manager = this.getSupportFragmentManager();
        final Bundle nodeInfo = new Bundle();
        // GeoTag id and region-change URI collected in onCreate; both are null or empty when the
        // page has no GeoTag child.
        nodeInfo.putString("MapRootId", geoTagNodeId);
        nodeInfo.putString("RegionChangeUri", regionChangeUri);
        this.mapFragment = new MapFragment();
        this.mapFragment.setArguments(nodeInfo);
        final FragmentTransaction tx = manager.beginTransaction();
        // replace removes whatever sits in the map frame first, so the frame holds a single map
        // fragment.
        tx.replace(R.id.map_content_frame, this.mapFragment, null);
        tx.attach(this.mapFragment);
        tx.commit();
        // Removes cells from an earlier render before renderUi adds the current ones.
        this.clearFragments();
        this.renderUi();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        final boolean locationEnabled = LocationHolder.getInstance().isEnabled();

        if (locationEnabled)
            LocationTrackerHolder.getInstance().resume();
    }

    @Override
    public void onStop() {
        // Saves the node model before stopping.
        ModelHolder.getInstance().saveNodes();

        super.onStop();
    }

    /**
     * Removes every tracked fragment in one transaction and empties the map.
     */
    public void clearFragments() {
        Timber.d("clearAllFragmentsFromUI: Number of nodes in fragList - %d", this.fragmentsByNodeId.size());
        if (fragmentsByNodeId != null && fragmentsByNodeId.size() > 0) {

            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

            for (Map.Entry<String, Fragment> entry : fragmentsByNodeId.entrySet()) {
                Fragment curFrag = entry.getValue();
                tx.remove(curFrag);
            }
            fragmentsByNodeId.clear();
            // commitAllowingStateLoss lets the removal go through even after the activity's state
            // has been saved, when a plain commit would throw.
            tx.commitAllowingStateLoss();
        }
    }

    /**
     * Collapses the bottom sheet, then adds a map marker at the node's latitude and longitude with
     * its normal and selected icons.
     */
    public void addMapMarker(final ContentNode node) {
        final View bottomSheet = findViewById(R.id.bottomsheet_container);
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        float verticalOffset;
        try {
            // Any failure to read Style.Icon.VerticalOffset as a float, e.g. "abc" or a missing
            // value, counts as 0.
            verticalOffset = Float.parseFloat(node.getAttribute("Style.Icon.VerticalOffset"));
        } catch (Exception ex) {
            Timber.e("Failed to parser float");
            verticalOffset = 0.0f;
        }
        // Only whether the offset is nonzero is passed on: "12" gives 0.75, while 0 or a failed
        // parse gives 0.5.
        this.mapFragment.addMarker(new CoreMapMarker(node.getId(), node.getAttribute("Style.Icon"), node.getAttribute("Style.Icon.Selected"),
                (verticalOffset != 0 ? 0.75f : 0.5f), new LatLng(node.getLatitude(), node.getLongitude())));
    }
}
