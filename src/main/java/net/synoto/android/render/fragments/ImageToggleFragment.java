/*
 * Shows one of two images for a toggle node: the on image for any non-zero state and the off image
 * for zero. The state comes first from the node, is replaced on resume by a value stored under the
 * node ID, and flips between 0 and 1 on each accepted tap, which also writes it back to storage.
 * When the node has both image URIs, Glide loads each as a bitmap into its ImageView, and
 * accessibility labels come from per-state tags.
 */
package net.synoto.android.render.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.synoto.android.image.DrawableFactory;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.util.DisplayUtils;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;

public class ImageToggleFragment extends BaseCellFragment
{
    private ImageView offImage;
    private ImageView onImage;
    private String nodeId = "";
    /**
     * 0 means off; any other value shows the on image.
     */
    private int toggleState;

    /**
     * A later duplicate tag overwrites an earlier label for the same image.
     */
    private void applyContentDescriptions()
    {
        for (Triplet tag : cell.getTags())
        {
            if (tag.getSecond().equalsIgnoreCase("Style.Accessibility.Label.On"))
            {
                onImage.setContentDescription(tag.getThird());
            }
            else
                if (tag.getSecond().equalsIgnoreCase("Style.Accessibility.Label.Off"))
                {
                    offImage.setContentDescription(tag.getThird());
                }
        }
    }

    private void bindImages(ContentNode node)
    {

        bindCell(node);

        // Showing the state before the downloads start keeps the right view visible, even if
        // empty, until its bitmap arrives.
        toggleState = node.getState();

        showState(toggleState != 0);

        final String onImageUri = node.getOnImageUri();

        final String offImageUri = node.getOffImageUri();

        // Nothing is loaded unless both URIs are non-empty, so a node with only one image keeps
        // the layout's default images.
        if (!onImageUri.isEmpty() && !offImageUri.isEmpty())
        {

            timber.log.Timber.d("Downloading images");

            int width = DisplayUtils.getScreenWidth(getActivity());
            // During onCreateView the view has not been laid out yet, so its height is normally 0
            // and the load falls back to the original size.
            int height = offImage.getHeight();

            // Integer.MIN_VALUE requests the original size
            if (width <= 0)
            {
                width = Integer.MIN_VALUE;
            }
            if (height <= 0)
            {
                height = Integer.MIN_VALUE;
            }

            com.bumptech.glide.RequestBuilder<Bitmap> onRequest = com.bumptech.glide.Glide.with(AppContextHolder.getContext()).asBitmap();
            onRequest.load(onImageUri);
            onRequest.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(width, height)
                    {

                        @Override
                        public void onLoadCleared(Drawable drawable)
                        {
                        }

                        @Override
                        public void onResourceReady(final Bitmap bitmap, final com.bumptech.glide.request.transition.Transition<? super Bitmap> transition)
                        {
                            // The loaded bitmap is wrapped by DrawableFactory; onLoadCleared does
                            // nothing, so the drawable stays set.
                            onImage.setImageDrawable(DrawableFactory.getInstance().createDrawable(bitmap));
                        }
                    });

            com.bumptech.glide.RequestBuilder<Bitmap> offRequest = com.bumptech.glide.Glide.with(AppContextHolder.getContext()).asBitmap();
            offRequest.load(offImageUri);
            offRequest.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(width, height)
                    {

                        @Override
                        public void onLoadCleared(Drawable drawable)
                        {

                        }

                        @Override
                        public void onResourceReady(final Bitmap bitmap, final com.bumptech.glide.request.transition.Transition<? super Bitmap> transition)
                        {
                            offImage.setImageDrawable(DrawableFactory.getInstance().createDrawable(bitmap));
                        }
                    });

        }

        applyContentDescriptions();
    }

    private void showState(boolean showState)
    {
        if (showState)
        {
            timber.log.Timber.d("Show allowed");
            onImage.setVisibility(View.VISIBLE);
            offImage.setVisibility(View.GONE);
        }
        else
        {
            timber.log.Timber.d("Show NOT allowed");
            onImage.setVisibility(View.GONE);
            offImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.image_toggle_fragment_layout, container, false);

        cellContainer = rootView.findViewById(R.id.cell_background);
        imageView = rootView.findViewById(R.id.layout_image_background);
        offImage = rootView.findViewById(R.id.toggle_image_off);
        onImage = rootView.findViewById(R.id.toggle_image_on);

        final Bundle bundle = this.getArguments();

        nodeId = bundle.getString("NodeID");

        cell = ModelHolder.getInstance().findNode(nodeId);

        if (cell != null)
        {
            bindImages(cell);
        }

        rootView.setClickable(true);
        rootView.setOnClickListener(this);

        return rootView;
    }

    /**
     * A stored value under the node ID overrides the node's state. For example, a stored "1" shows
     * the on image even if the node says 0. An empty value keeps the current state, and a
     * non-numeric one makes parseInt throw.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (!AppData.getStoredValue(nodeId).isEmpty())
        {
            toggleState = Integer.parseInt(AppData.getStoredValue(nodeId));

            showState(toggleState != 0);
        }
    }

    /**
     * Any non-zero state, such as 2 from the node, flips to 0, and 0 flips to 1. Storing the
     * string lets onResume restore the choice when the fragment is recreated.
     */
    @Override
    public void onClick(View v)
    {
        if (isDoubleClick(System.currentTimeMillis()))
        {

            timber.log.Timber.d("Double tap detected on : %s", v);
        }
        else
        {
            super.onClick(v);

            if (this.toggleState == 0)
            {
                this.toggleState = 1;

            }
            else
            {
                this.toggleState = 0;
            }

            AppData.storeValue(nodeId, Integer.toString(toggleState));

            timber.log.Timber.d("Current Toggle value : %s", Integer.toString(toggleState));

            this.showState(toggleState != 0);
        }
    }
}
