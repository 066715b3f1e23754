package net.synoto.android.render.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.synoto.android.bridge.VoucherScripts;
import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.model.Triplet;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.RenderActivity;
import net.synoto.android.render.TicketMainActivity;
import net.synoto.android.render.image.BarcodeRenderer;
import net.synoto.android.render.image.NinePatchImageTarget;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.AssetReader;
import net.synoto.android.util.DisplayUtils;
import net.synoto.android.util.TicketUtils;
import net.synoto.lothianbuses.R;

/**
 * A renderer for main and category layouts
 */
public class NodeCellFragment extends BaseCellFragment {
    /**
     * Set only when a "Bucket.RemovableItem" tag has the value "1"; while true, a click on the
     * cell opens the delete confirmation instead of navigating.
     */
    private boolean hasRemovableItem = false;
    /**
     * Set from the "Bucket.RemovableItem.BucketID" tag and matched against bucket ids when an item
     * is removed; reset to empty in onCreateView before any tags are read.
     */
    private String bucketId = "";
    private String confirmationMessage = "";
    /**
     * Cleared in onCreateView for small QuantityPicker list items, so bindNode narrows the cell to
     * part of the screen width.
     */
    private boolean fullWidth = true;
    /**
     * Holds the result of the last removeChild call; 1 on a group parent with RefreshCheckout set
     * submits the bucket, any other positive count only refreshes.
     */
    private int removedCount = 0;
    private String parentNodeId;

    private NavigationEngine navigator;


    /**
     * Add an item to the bucket. Will use data from the parent node and current activity
     */
    private void addToBucket() {
        // First, check if the node is Orderable or OrderablePurchaseable
        ContentNode parentNode = ModelHolder.getInstance().getNode(parentNodeId);
        // Only orderable nodes can be added; for any other class this method does nothing.
        if (parentNode.getNodeClass().equalsIgnoreCase("Node.Orderable") ||
                parentNode.getNodeClass().equalsIgnoreCase("Node.Orderable.Purchaseable")) {
            // Now let's put it in basket

            // grab the basket
            NodeTree foundBucket = null;
            // The bucket is picked by the activity's currentBucketId, so this cast assumes the
            // host is a BrowserActivity.
            ArrayList<NodeTree> buckets = AppData.getBuckets();
            for (NodeTree item : buckets) {
                if (item.getId().equalsIgnoreCase(((BrowserActivity)getActivity()).bucketId)) {
                    foundBucket = item;
                    break;
                }
            }
            // nothing to do without a bucket
            if (foundBucket != null) {
                // The parent node itself becomes the bucket item, not the tapped cell.
                ContentNode child = parentNode;
                Vibrator v;
                // item count must not go over value in settings, if it exists
                if (ConfigFactory.createConfig().getMaxBucketItems() != null) {
                    // Checks the total after adding: with a limit of 10, 8 items held and a
                    // quantity of 3, the 11 would go over, so nothing is added and only the
                    // snackbar is shown.
                    if (foundBucket.getItemCount() + AppData.getQuantity() > ConfigFactory.createConfig().getMaxBucketItems()) {
                        Snackbar snackbar = Snackbar.make(rootView, String.format(DataCacheHolder.getInstance().getString("MaxBucketItems"), ConfigFactory.createConfig().getMaxBucketItems()), Snackbar.LENGTH_INDEFINITE);
                        // The OK action has an empty body; it gives the indefinite snackbar a
                        // button that dismisses it.
                        snackbar.setAction(DataCacheHolder.getInstance().getString("OK"), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Gets called when user presses the OK button
                            }
                        });
                        snackbar.show();
                        // Returning here skips the toast and both page refreshes, because nothing
                        // was added.
                        return;
                    } else {
                        foundBucket.addItem(child, AppData.getQuantity());
                        if (ConfigFactory.createConfig().isVibrationEnabled()) {
                            v = (Vibrator) AppContextHolder.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            if (v != null) {
                                // A short 100 ms pulse to confirm the add; the null check covers
                                // devices that return no vibrator service.
                                v.vibrate(100);
                            }
                        }
                    }
                }
                else {
                    // With no configured limit any quantity is accepted.
                    foundBucket.addItem(child, AppData.getQuantity());
                    if (ConfigFactory.createConfig().isVibrationEnabled()) {
                        v = (Vibrator) AppContextHolder.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if (v != null) {
                            v.vibrate(100);
                        }
                    }
                }
                // The toast reports the quantity that was added, not the bucket's new total.
                showAddedToast(AppData.getQuantity());
                ((BrowserActivity)getActivity()).refreshOrderableNode();
                ((BrowserActivity)getActivity()).refreshPage(parentNodeId);
            }
        }
    }


    /**
     * Apply style property to the icon
     * @param style The style object
     */
    private void applyStyle(NodeStyle style, ContentNode node)
    {
        if (style != null) {
            // Check simple boolean properties
            if (style.leftIcon != null && style.leftIcon) {
                // Only a leftIcon value of true shows the fixed ticket icon; both null and false
                // leave the view as it was.
                rootView.findViewById(R.id.left_icon).setBackground(androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_dynamic_ticket_icon, null));
                rootView.findViewById(R.id.left_icon).setVisibility(View.VISIBLE);
            }
        }
        // Tags are applied after the style, so a "Style.Icon" tag replaces the style's icon in the
        // same view.
        applyItemProperties(true);
    }


    /**
     * Apply any item properties found in the Tags array
     */
    private void applyItemProperties(boolean optimise) {
        // Now handle the tags
        for (Triplet tag : cell.getTags()) {
            // Tag names are matched without regard to case, and later tags overwrite the fields
            // set by earlier ones.
            if (tag.getSecond().equalsIgnoreCase("Bucket.RemovableItem")) {
                if (tag.getThird().equalsIgnoreCase("1")) {
                    hasRemovableItem = true;
                    ImageView rightIcon = rootView.findViewById(R.id.right_icon);
                    // The whole cell stops being clickable so that only the delete icon handles
                    // taps; this fragment is still the click listener.
                    rootView.setClickable(false);
                    // assign the click
                    rightIcon.setOnClickListener(this);
                    // Layout or drawable failures are logged and do not stop the tag loop.
                    try {
                        ViewGroup.LayoutParams layoutParams = rightIcon.getLayoutParams();
                        // Makes the delete target 50dp square; the padding below is in raw pixels,
                        // not dp.
                        layoutParams.width = TicketUtils.dpToPx(50);
                        layoutParams.height = TicketUtils.dpToPx(50);
                        rightIcon.setLayoutParams(layoutParams);
                        rightIcon.setImageDrawable(getResources().getDrawable(R.drawable.bucket_delete_icon));
                        rightIcon.setPadding(20, 20, 20, 20);
                        rightIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        rightIcon.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        timber.log.Timber.e("Problem setting Bucket Delete Icon: %s", ex.getLocalizedMessage());
                    }
                }
            } else if (tag.getSecond().equalsIgnoreCase("Bucket.RemovableItem.BucketID")) {
                bucketId = tag.getThird();
            } else if (tag.getSecond().equalsIgnoreCase("ConfirmationMessage")) {
                confirmationMessage = tag.getThird();
            } else if (tag.getSecond().equalsIgnoreCase("Style.Icon")) {
                // Show the icon
                String imageName = tag.getThird();
                // An empty name shows nothing, so the left icon stays in its current state.
                if (!imageName.isEmpty()) {
                    // load the icon as a bitmap into the left icon view
                    com.bumptech.glide.RequestBuilder<Bitmap> dr = com.bumptech.glide.Glide.with(this).asBitmap();
                    dr.load(imageName);
                    // The image loads asynchronously into a nine-patch target on the left icon
                    // view.
                    dr.into(new NinePatchImageTarget(rootView.findViewById(R.id.left_icon), imageName));

                    rootView.findViewById(R.id.left_icon).setVisibility(View.VISIBLE); // show the icon

                    // The barcode renderer is applied to the same left icon view, sized from the
                    // screen width.
                    BarcodeRenderer br = new BarcodeRenderer(cell, DisplayUtils.getScreenWidth(getActivity()));
                    br.applyIconSize(rootView.findViewById(R.id.left_icon));
                }
            } else if (tag.getSecond().equalsIgnoreCase("Style.Accessibility.Label")) { // these move them to the contentDescription
                // Only the accessibility description is changed; the visible text stays the same.
                titleView.setContentDescription(tag.getThird());
            } else if (tag.getSecond().equalsIgnoreCase("Style.Accessibility.SubtitleLabel"))  {
                subtitleView.setContentDescription(tag.getThird());
            }
        }
    }


    /**
     * Show the tickets screen if the user is logged in, and the login form if they aren't
     */
    private void showTicketsOrLogin() {
        // A non-empty saved auth header counts as being logged in.
        String authHeader = StorageHolder.getInstance().getString("AuthHeader");
        if (!authHeader.isEmpty()) {
            // Display tickets screen
            Intent ticketsActivity = new Intent(getActivity(), TicketMainActivity.class);
            getActivity().startActivity(ticketsActivity);
        }
        else {
            // Display login screen
            Toast.makeText(AppContextHolder.getContext(), DataCacheHolder.getInstance().getString("YouNeedToBeLoggedInToDownloadTickets"), Toast.LENGTH_SHORT).show();
            // The toast is shown before the login request so the user sees why the login screen
            // opened.
            navigator.requestLogin(true, null);
        }
    }


    /**
     * Show a toast based on how many items were added to basket
     * @param count The number of items that were added
     */
    private void showAddedToast(int count)
    {
        // A count of zero or less shows no toast.
        if (count > 0) {
            String keyWord = "YourItemsHaveBeenAddedToYourBasket";
            // Exactly one item uses the singular message; every other positive count uses the
            // plural.
            if (count == 1) {
                keyWord = "YourItemHasBeenAddedToYourBasket";
            }
            String message = DataCacheHolder.getInstance().getString(keyWord);
            // Show toast message
            Toast.makeText(AppContextHolder.getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the cell layout and loads the current node
     * @param inflater The layout inflater
     * @param container The ViewGroup that this view belongs to
     * @param savedInstanceState The saved state as a bundle object
     * @return The root view of the cell
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main_layout,
                container, false);

        cellContainer = rootView.findViewById(R.id.cell_background);

        imageView = rootView.findViewById(R.id.layout_image_background);

        // Reads the "NodeID" and "ParentID" arguments; the cell is looked up as a child of that
        // parent.
        Bundle bundle = getArguments();
        String nodeId = bundle.getString("NodeID");
        parentNodeId = bundle.getString("ParentID");

        // Get current cell
        cell = ModelHolder.getInstance().getChildNode(nodeId, parentNodeId);

        // if we have a list item with quantity picker for a small ticket type
        if (cell != null && cell.isListItem() && cell.getTagValue("Node.Type").equalsIgnoreCase("QuantityPicker")
                && cell.getTagValue("Style.id").contains("small"))
        {
            // Checks "Style.id" here, while bindNode reads "Style.Id"; these are two separate tag
            // lookups.
            fullWidth = false;
        }

        navigator = new NavigationEngine(getActivity());

        // Reset so no bucket id from an earlier view remains; a "Bucket.RemovableItem.BucketID"
        // tag sets it again during binding.
        bucketId = ""; // clear the bucket

        rootView.setClickable(true);
        rootView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        // Bound here, not in onCreateView, so it runs again each time the fragment resumes.
        super.onResume();
        if (cell != null)
            bindNode(cell, parentNodeId);
    }

    protected void bindNode(ContentNode cell, String parentNodeId) {
        // Scripts change the copy, so the cached model node stays as it was.
        ContentNode src = cell.copy();
        // The script gets the parent (or, without one, the cell copy) and the saved quantity
        // before it runs on the copy, so the values it outputs can depend on the quantity chosen.
        if (cell.hasTag("Node.HasJavascript") && cell.getTagValue("Node.HasJavascript").equalsIgnoreCase("1")) {
            VoucherScripts scripts = new VoucherScripts();
            // get the parent node
            ContentNode parent = ModelHolder.getInstance().getNode(parentNodeId);
            if (parent == null) {
                // no parent, so use global saved qty
                scripts.injectVoucherContext(src, AppData.getQuantity());
            } else {
                scripts.injectVoucherContext(parent, AppData.getQuantity());
            }
            scripts.evaluateVoucherScripts(src);
            // copy back
            this.cell = src;
        }

        // a title of "." removes the title margins
        if (cell.getTitle().equalsIgnoreCase(".")) {
            LinearLayout titleBox = rootView.findViewById(R.id.title_subtitle_holder);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleBox.getLayoutParams();
    		lp.setMargins(0, 0, 0, 0);
        }

        titleView = rootView.findViewById(R.id.titleMain);
        subtitleView = rootView.findViewById(R.id.subtitle);

        if (titleView != null) {
            titleView.setText(AssetReader.format(src.getTitle()));
            if (src.getTitle().isEmpty()) {
                // A text size of 0 hides an empty title while keeping the view in the layout.
                titleView.setTextSize(0);
            }
        }
        // The subtitle is shown only when there is text; otherwise its visibility stays as the
        // layout set it.
        if (!src.getSubtitle().isEmpty() && subtitleView != null) {
            subtitleView.setText(AssetReader.format(src.getSubtitle()));
            subtitleView.setVisibility(View.VISIBLE);
        }

        bindCell(src);

        NodeStyle style = null;

        if (ConfigFactory.createConfig().useNodeStyles()) {
            // With styles enabled and a style found, applyStyle also applies the tags, so each
            // path applies the tags exactly once.
            String styleId = cell.getTagValue("Style.Id");
            style = StyleCacheHolder.getInstance().findStyle(styleId);
            if (style != null) {
                applyStyle(style, cell);
            }
            else {
                // maybe we have a tag?
                applyItemProperties(false);
            }
        }
        else {
            applyItemProperties(false);
        }

        // Set sub title to price
        if (cell.getNodeClass().equalsIgnoreCase("Node.Orderable.Purchaseable")) {
            // Format price
            String priceStr = "\u00a3" + String.format("%.2f", Float.parseFloat(src.getPrice()));
            subtitleView.setText(priceStr);
            subtitleView.setVisibility(View.VISIBLE);
        }

        if (!fullWidth) {
            // narrow the cell container to a percentage of the screen width
            int width = DisplayUtils.getScreenWidth(getActivity());
            // cellWidth is treated as the share to leave out: a cellWidth of 30 gives 70% of the
            // width; with no style the default is 55%.
            int defWidthPercent = (style != null && style.cellWidth > 0) ? 100 - style.cellWidth : 55;
            // set layout width
            FlexboxLayout.LayoutParams param = new FlexboxLayout.LayoutParams((int)((float)(width * defWidthPercent) / 100.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
            rootView.findViewById(R.id.layoutWidth).setLayoutParams(param);
            // disable the layout itself
            rootView.setClickable(false);
        }
    }


    @Override
    public void onClick(View v) {

        long currentTimeStamp = System.currentTimeMillis();

        // Taps too close together are dropped so one action does not run twice.
        if (isDoubleClick(currentTimeStamp))
        {
            timber.log.Timber.d("Double tap detected on : %s", v);
            return; //Dont handle a double tap.
        }

        super.onClick(v);

        String nodeId = getArguments().getString("NodeID");

        if (cell != null)
            AppData.setPostbackQuery(cell.getTagValue("Style.Cell.PostbackUri"));

        if (cell != null && cell.getNodeClass().equalsIgnoreCase("Node.Link")) {
            // We have a link, so navigate using link action or internal://
            String action = cell.getLinkAction();
            if (action.isEmpty()) {
                // empty action so ignore click
                return;
            }
            // if it starts with "internal" we have an internal link
            if (action.startsWith("internal://")) {
                // Ignore newsfeed nodes
                if (action.startsWith("internal://appboynewsfeed")) {
                    // Newsfeed links end the click with no action.
                    return;
                }
                timber.log.Timber.d("Handling internal://");
                // Check if this is a bucket action
                if (action.contains("internal://bucketaction/add")) {
                    // Adding is allowed only while no basket id is stored; otherwise the info
                    // dialog is shown.
                    if (AppData.getBasketId().isEmpty()) {
                        addToBucket();

                    }
                    else {
                        showInfoDialog();
                    }
                    return;
                }
                if (action.contains("internal://back")) {
                    // simply finish this instance
                    getActivity().finish();
                    return;
                }

                if (action.contains("internal://home")) {
                    // see if this is the BrowserActivity
                    if (getActivity() instanceof BrowserActivity) {
                        // Below the top level the activity is finished to go back up; at the top
                        // level the home screen is shown.
                        if (!((BrowserActivity) getActivity()).isRootActivity()) {
                            AppData.setLocationEnabled(true);
                            // stopping the browser window will display the group above
                            getActivity().finish();
                        } else {
                            ((BrowserActivity) getActivity()).showHome();
                        }
                    }
                    return;
                }
                // refresh and languages links fall through to the default handling below
                if (!action.contains("internal://refresh") && !action.contains("internal://languages")) {
                    // "tickets" must match exactly, while the other actions only need to be
                    // contained in the link.
                    if (action.equalsIgnoreCase("internal://tickets")) {
                        // Open Tickets screen
                        showTicketsOrLogin();
                        return;
                    }
                    if (action.contains("internal://map")) {
                        // show a map. Get the node id for the map
                        String[] segs = action.split("/");
                        // The last path segment is the map node id; a link ending in "/" gives an
                        // empty id.
                        String mapNodeId = segs[segs.length - 1];
                        ContentNode mapNode = ModelHolder.getInstance().getNode(mapNodeId);
                        // trigger map action for browser activity
                        if (getActivity() instanceof RenderActivity) {
                            ((RenderActivity)getActivity()).addMapMarker(mapNode);
                        }
                        return;
                    }

                    if (action.startsWith("internal://bucketaction/count/increment")){
                        // Increment the bucket count
                        if (AppData.getBasketId().isEmpty()) {
                            timber.log.Timber.d("Increment bucket items");
                            int qty = AppData.getQuantity();
                            // increment by 1 only
                            qty += 1;
                            // cannot go over max
                            Integer maxItems = ConfigFactory.createConfig().getMaxBucketItems();
                            // When no maximum is configured, any quantity is allowed.
                            if (maxItems == null || qty <= maxItems)
                            {
                                AppData.setQuantity(qty);
                                // refresh orderable node
                                ((BrowserActivity) getActivity()).refreshOrderableNode();
                                // refresh page
                                ((BrowserActivity) getActivity()).refreshPage(parentNodeId);
                            }
                        }
                        else {
                            showInfoDialog();
                        }
                        return;
                    }

                    if (action.startsWith("internal://bucketaction/count/decrement")) {
                        // Decrement the bucket count
                        if (AppData.getBasketId().isEmpty()) {
                            timber.log.Timber.d("Decrement bucket items");
                            int qty = AppData.getQuantity();
                            // decrement by 1 only
                            if (qty > 1) {
                                qty -= 1;
                                AppData.setQuantity(qty);
                                // refresh orderable node
                                ((BrowserActivity) getActivity()).refreshOrderableNode();
                                // refresh page
                                ((BrowserActivity) getActivity()).refreshPage(parentNodeId);
                            }
                        }
                        else {
                            showInfoDialog();
                        }
                        return;
                    }
                }
            }
            else if (action.startsWith("http")){
                // navigate to node
                navigator.navigateToNode(nodeId); return;
            }

        }
        else if (cell != null && cell.getNodeClass().equalsIgnoreCase("Node.FormControls.Button")){
            Map<String, String> params = new HashMap<>();
            params.put("InitType", "HandleControlClickEvent");
            params.put("ControlNodeID", nodeId);
            // The keyboard is hidden before the request is sent, both here and after confirmation.
            if (confirmationMessage.isEmpty()) {
                // force keyboard to hide already
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // navigate forthwith
                navigator.dispatchRequest(null, params);
            }
            else {
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle(DataCacheHolder.getInstance().getString("Confirm"));
                dialog.setMessage(confirmationMessage);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, DataCacheHolder.getInstance().getString("OK"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().getWindow().setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                    navigator.dispatchRequest(null, params);
                                }
                            });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, DataCacheHolder.getInstance().getString("Cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dialog.show();
            }
            return;
        }

        // Removable items never navigate; the removal happens only after confirmation.
        if (hasRemovableItem) {
            // Remove the cell but show confirmation dialog
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(DataCacheHolder.getInstance().getString("Confirm"));
            dialog.setMessage(DataCacheHolder.getInstance().getString("ConfirmBucketItemDelete"));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, DataCacheHolder.getInstance().getString("OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Get the bucket
                    ArrayList<NodeTree> buckets = AppData.getBuckets();
                    ContentNode parentNode = ModelHolder.getInstance().getNode(parentNodeId);
                    // Look for the correct bucket
                    for (NodeTree item: buckets) {
                        if (item.getId().equalsIgnoreCase(bucketId)) {
                            // Every bucket with a matching id is processed, and removedCount keeps
                            // the result of the last match.
                            removedCount = item.removeChild(nodeId); // remove the node
                            ModelHolder.getInstance().removeNode(nodeId); // remove the node from cached model
                            // Refresh the parent when an item was removed
                            if (removedCount >= 1) {
                                if (parentNode != null && parentNode.getNodeClass().equalsIgnoreCase("Node.Group")) {
                                    if (cell.getTagValue("Bucket.RemovableItem.RefreshCheckout").contentEquals("1")
                                        && removedCount == 1) {
                                        Map<String, String> args = new HashMap<>();
                                        args.put("InitType", "SubmitBucket");
                                        args.put("BucketID", item.getId());
                                        navigator.dispatchRequest(null, args);
                                    }
                                    else {
                                        String parentId = parentNode.getId();
                                        ((BrowserActivity) getActivity()).refreshOrderableNode();
                                        ((BrowserActivity) getActivity()).refreshPage(parentId);
                                        continue;
                                    }
                                }
                                else {
                                    // Removals under a parent that is not a group skip the finish.
                                    // When nothing was removed, the activity is still finished.
                                    continue;
                                }
                            }

                            // Close this activity
                            getActivity().finish();
                        }
                    }
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, DataCacheHolder.getInstance().getString("Cancel"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            dialog.show();
        }
        else if (cell != null) {
            // Check if it's logout or not
            boolean isLogout = cell.getName().contains("Logout");
            // see if it is a navigation item or not
            if (cell.getNodeClass().equals("Node") && cell.getNodeKind().equalsIgnoreCase("leaf")) {
                // lastly check if node collapse is present (can change screen layout)
                if (cell.getNodeKind().equalsIgnoreCase("leaf")
                        && cell.hasTag("Style.Cell.Collapse.SetID")) {
                    // find id of the parent set node
                    final String parentId = cell.getTagValue("Style.Cell.Collapse.SetID");
                    // send an event to trigger view change
                    ((BrowserActivity)getActivity()).toggleCollapse(parentId);
                }
                return; // no navigation for leaf nodes
            }

            if (confirmationMessage.isEmpty()) {
                // navigate away forthwith
                navigator.navigateToNode(nodeId);
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(DataCacheHolder.getInstance().getString("AreYouSure"));
                builder.setMessage(confirmationMessage);
                // Set any buttons
                String yesButton = DataCacheHolder.getInstance().getString("TicketsDownloadedYes");
                String cancelButton = DataCacheHolder.getInstance().getString("Cancel");
                // A logout item gets Yes/No buttons; other items get the download-style Yes and
                // Cancel.
                if (isLogout) {
                    yesButton = DataCacheHolder.getInstance().getString("Yes");
                    cancelButton = DataCacheHolder.getInstance().getString("No");
                }
                builder.setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Proceed with link
                        dialog.dismiss();
                        navigator.navigateToNode(nodeId);
                    }
                });
                builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }
}
