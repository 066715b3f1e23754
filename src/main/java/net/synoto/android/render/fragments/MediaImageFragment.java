/*
 * Shows one image cell from the shared model. onCreateView looks the node up by its "NodeID"
 * argument, and loadMedia takes sizing from a cached node style or from the node's own tags and
 * dimensions, sizes the container, and then loads the bitmap through Glide. The Glide callback
 * reads scaleType and mediaTint, so they must be set before the load starts. A tap on the cell
 * changes the bucket count, toggles a collapse set, or navigates, chosen by the link URI.
 */
package net.synoto.android.render.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import timber.log.Timber;
import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.model.Triplet;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.DisplayUtils;
import net.synoto.lothianbuses.R;

public class MediaImageFragment extends BaseCellFragment {
    
    private String nodeId;
    private String parentId;
    private NavigationEngine linkOpener;
    private Integer cellWidthPercent;
    /**
     * Zero means unknown, and container height is only computed when both are positive.
     */
    private Integer mediaSizeX = 0, mediaSizeY = 0;
    /**
     * An empty string means no colour filter is applied.
     */
    private String mediaTint = "";
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

    /**
     * Only non-null style fields override the current values. An imageScaleType other than the two
     * recognised names keeps the current scale type.
     */
    private void applyStyle(NodeStyle style) {
        if (style.cellWidth != null)
            cellWidthPercent = style.cellWidth;

        if (style.sizeX != null)
            mediaSizeX = style.sizeX;

        if (style.sizeY != null)
            mediaSizeY = style.sizeY;

        if (style.mediaImageTint != null)
            mediaTint = style.mediaImageTint;

        if (style.imageScaleType != null) {
            if (style.imageScaleType.equalsIgnoreCase("fit_center"))
                scaleType = ImageView.ScaleType.FIT_CENTER;
            else if (style.imageScaleType.equalsIgnoreCase("center_crop"))
                scaleType = ImageView.ScaleType.CENTER_CROP;
        }
    }

    private void applyNodeProperties(ImageView imageView) {
        for (Triplet tag : cell.getTags()) {
            if (tag.getSecond().equalsIgnoreCase("Style.Accessibility.Label"))
                imageView.setContentDescription(tag.getThird());
            if (tag.getSecond().equalsIgnoreCase("Style.Cell.Width"))
                cellWidthPercent = Integer.valueOf(tag.getThird().replaceAll("[^0123456789]", ""));
        }

        // Unlike the tag loop, these overwrite the sizes unconditionally with whatever the node
        // holds.
        mediaSizeX = cell.getSizeX();
        mediaSizeY = cell.getSizeY();
    }

    private void loadMedia() {
        ImageView imgView = rootView.findViewById(R.id.image_icon);
        View imageContainer = rootView.findViewById(R.id.layoutWidth);

        ViewGroup.LayoutParams params = imageContainer.getLayoutParams();
        // Width starts as full width and is narrowed below only when both media sizes are positive
        // and a width percent is known.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        bindCell(cell);

        if (ConfigFactory.createConfig().useNodeStyles()) {

            // extract style
            String styleId = cell.getTagValue("Style.Id");
            NodeStyle nodeStyle = StyleCacheHolder.getInstance().findStyle(styleId);

            if (nodeStyle == null) {
                // A Style.Id that has no cached style falls back to the node's own tags and sizes.
                applyNodeProperties(imgView);
            }
            else {
                applyStyle(nodeStyle);
            }
        }
        else {
            applyNodeProperties(imgView);
        }

        if ((mediaSizeX > 0) && (mediaSizeY > 0)) {
            // Height follows the image's aspect ratio. For example, 400x200 media gives a ratio of
            // 2.0.
            float mediaAspectRatio = (float)mediaSizeX / (float)mediaSizeY;

            // calculate fit in
            int fillAreaWidth = DisplayUtils.getScreenWidth(getActivity());
            if (cellWidthPercent != null) {
                // This is integer arithmetic, so it truncates: a 1080 px screen at 33% gives 35640
                // / 100 = 356.
                fillAreaWidth = (int)(fillAreaWidth * cellWidthPercent / 100);
                params.width = fillAreaWidth;
            }

            // This rounds up, so with a 540 px width and a ratio of 2.0 the height is 270, and
            // with a ratio of 3.0 it is ceil(180) = 180.
            int fillAreaHeight = (int)Math.round(Math.ceil(fillAreaWidth / mediaAspectRatio));
            params.height = fillAreaHeight;

        }

        if (!cell.getUri().isEmpty()) {
            RequestBuilder<Bitmap> requestBuilder = Glide.with(AppContextHolder.getContext()).asBitmap();
            requestBuilder.load(cell.getUri());

            // SIZE_ORIGINAL asks Glide for the full-size bitmap. Scaling is then left to the
            // ImageView's scale type and adjusted bounds.
            requestBuilder.into(new CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                    // getResources throws if the fragment is no longer attached when the bitmap
                    // arrives, and such errors are only logged.
                    try {
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), resource);
                        imgView.setImageDrawable(drawable);
                        imgView.setAdjustViewBounds(true);
                        imgView.setScaleType(scaleType);
                    } catch (Exception ex) {
                        Timber.e(ex.getLocalizedMessage());
                    }
                    
                    // The tint is applied outside the try block. Color.parseColor expects a colour
                    // string such as "#RRGGBB".
                    if ( (mediaTint != null) && (!mediaTint.isEmpty()) )
	                    imgView.setColorFilter(Color.parseColor(mediaTint));                    

                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

            });
            
        }
    }

    /**
     * A cell is tappable when it has a link URI or a collapse set tag. Any exception during the
     * check counts as not tappable.
     */
    private boolean isClickEnabled() {

        boolean result = false;

        try{
            if (cell != null) {
                if (!cell.getLinkUri().isEmpty() || cell.hasTag("Style.Cell.Collapse.SetID"))
                    result = true;
            }
        }
        catch (Exception ex) {
            Timber.e(ex.getLocalizedMessage());
            result = false;
        }

        return result;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.media_image_fragment_layout, container, false);

        // Initialize link opener engine
        linkOpener = new NavigationEngine(getActivity());

        cellContainer = rootView.findViewById(R.id.cell_background);

        Bundle args = getArguments();

        // Arguments are read without a null check, so the fragment must be created with a bundle
        // holding these keys.
        nodeId = args.getString("NodeID");
        parentId = args.getString("ParentID");

        cell = ModelHolder.getInstance().getNode(nodeId);

        if (cell != null) {
            loadMedia();
        }

        if (cell != null) {
            // The click listener is only attached when the cell exists and is tappable, which is
            // why onClick uses cell without a null check.
            if (isClickEnabled()) {
                rootView.setClickable(true);
                rootView.setOnClickListener(this);
            }
        }

        return rootView;
    }
    
    @Override
    public void onClick(View v) {

        long currentTime = System.currentTimeMillis();

        // Taps that isDoubleClick flags are dropped before the base click handling runs.
        if (isDoubleClick(currentTime)) {
            Timber.d("Double tap detected on : %s", nodeId);
            return;
        }

        super.onClick(v);

        if (cell.getLinkUri().startsWith("internal://")) {
        	Timber.d("Handling internal://");
            switch (cell.getLinkUri()) {
                case "internal://bucketaction/count/increment":
                    // While a bucket id is set, count changes are blocked and an info dialog is
                    // shown instead.
                    if (!AppData.getBucketId().isEmpty()) {
                        showInfoDialog();
                    }
                    else {
                        Timber.d("Increment bucket items");
                        int currentItems = AppData.getQuantity();
                        currentItems++;

                        Integer maxItems = ConfigFactory.createConfig().getMaxBucketItems();

                        // Without a configured maximum, the count always increases. Otherwise it
                        // stops at the maximum.
                        if (maxItems == null || currentItems <= maxItems) {
                            // Clearing the fragments and reloading the parent redraws the screen
                            // with the new count. With quantity 3 and a maximum of 3, the count
                            // would become 4, so nothing changes.
                            AppData.setQuantity(currentItems);
                            ((BrowserActivity) getActivity()).clearAllFragments();
                            ((BrowserActivity) getActivity()).reloadNode(parentId);
                        }
                    }
                    break;

                case "internal://bucketaction/count/decrement":
                    if (!AppData.getBucketId().isEmpty()) {
                        showInfoDialog();
                    }
                    else {
                        Timber.d("Decrement bucket items");

                        int currentItems = AppData.getQuantity();

                        // The count never drops below 1: a quantity of 1 stays at 1 and the screen
                        // is not reloaded.
                        if (currentItems > 1) {
                            currentItems--;

                            AppData.setQuantity(currentItems);
                            ((BrowserActivity) getActivity()).clearAllFragments();
                            ((BrowserActivity) getActivity()).reloadNode(parentId);
                        }

                    }
                    break;
            }

            // only ticket links go on to navigation
            if (!cell.getLinkUri().startsWith("internal://tickets")) {
                return;
            }
        }
        else if (!cell.getLinkUri().startsWith("part://")) {
            if (cell.hasTag("Style.Cell.Collapse.SetID")) {
                ((BrowserActivity) getActivity()).toggleCollapse(cell.getTagValue("Style.Cell.Collapse.SetID"));
                return;
            }

            if (!cell.getLinkUri().startsWith("http")) {
                return;
            }
        }

        // Navigation is keyed by the node id, not the link URI, so NavigationEngine resolves the
        // target from the node.
        linkOpener.navigateToNode(nodeId);
    }
}
