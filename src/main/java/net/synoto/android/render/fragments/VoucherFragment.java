/*
 * Shows a voucher cell that either uses the base cell binding or, when the "HideNativeWidgets"
 * argument is false, uses a layout with an activation button. onCreateView reads NodeID, ParentID
 * and that flag, finds the child node under the parent, and binds it through bindNode or
 * bindVoucher. Both the button and the cell send clicks to onClick, which filters repeated taps
 * and asks TicketUtils to activate using the parent node.
 */
package net.synoto.android.render.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.util.DisplayUtils;
import net.synoto.android.util.TicketUtils;
import net.synoto.android.render.image.BarcodeRenderer;
import net.synoto.android.render.image.NinePatchImageTarget;
import net.synoto.lothianbuses.R;
import timber.log.Timber;

/**
 * This is the implementation of the {@link NodeCellFragment} for a voucher, with an optional
 * activation button.
 *
 */
public class VoucherFragment extends NodeCellFragment {
    /**
     * Used both to find the cell's node and to choose the node that is activated on click.
     */
    private String parentId;
    private boolean hideNativeWidgets;
    /**
     * Only assigned when native widgets are shown, which is also the only path that calls
     * bindVoucher.
     */
    private Button activateButton = null;

    /**
     * Each "Style.Icon" tag with a non-empty value loads its icon into left_icon, shows the view
     * and sizes it using the screen width.
     */
    private void applyStyleIcon(boolean hasStyleConfiguration) {
        for (Triplet tag : cell.getTags()) {
            if (tag.getSecond().equalsIgnoreCase("Style.Icon")) {
                String iconUrl = tag.getThird();
                if (!iconUrl.isEmpty()) {
                    RequestBuilder<Bitmap> bitmapRequest = Glide.with(this).asBitmap();
                    bitmapRequest.load(iconUrl);
                    bitmapRequest.into(new NinePatchImageTarget(rootView.findViewById(R.id.left_icon), iconUrl));
                    rootView.findViewById(R.id.left_icon).setVisibility(View.VISIBLE);
                    new BarcodeRenderer(cell, DisplayUtils.getScreenWidth(getContext())).applyIconSize(rootView.findViewById(R.id.left_icon));
                }
            }
        }
    }

    private void applyStyle(NodeStyle style) {
        applyStyleIcon(true);
    }

    private void bindVoucher(ContentNode node) {
        activateButton.setText(DataCacheHolder.getInstance().getString("ActivateNow"));
        activateButton.setOnClickListener(this);
        bindCell(node);
        if (ConfigFactory.createConfig().useNodeStyles()) {
            // The style key read here is "Style.Id"; the icon pass runs whether or not a style is
            // found.
            String styleID = node.getTagValue("Style.Id");
            NodeStyle nodeStyle = StyleCacheHolder.getInstance().findStyle(styleID);

            if (nodeStyle != null) {
                applyStyle(nodeStyle);
            } else {
                // Set the icon to the default icon image as no images are available to be used
                applyStyleIcon(false);
            }
        } else {
            applyStyleIcon(false);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // This method replaces rootView only when widgets are shown, so otherwise it returns
        // whatever view the base class set during this call.
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle arg = getArguments();
        String nodeID = arg.getString("NodeID");
        this.parentId = arg.getString("ParentID");
        // Defaults to true, so a fragment without this argument uses the plain base-cell binding
        // and has no button.
        this.hideNativeWidgets = arg.getBoolean("HideNativeWidgets", true);

        if (!this.hideNativeWidgets) {
            this.rootView = inflater.inflate(R.layout.voucher_activator_button, container, false);
            activateButton = rootView.findViewById(R.id.btnActivateVoucher);
            cellContainer = rootView.findViewById(R.id.cell_background);
            activateButton.setClickable(true);
            activateButton.setOnClickListener(this);
        }

        // Finds the voucher as a child of the parent node; if it is missing, the error is logged
        // and the cell stays unbound.
        cell = ModelHolder.getInstance().findChildNode(nodeID, this.parentId);

        if (cell != null) {
            if (this.hideNativeWidgets) {
                bindNode(cell, this.parentId);
            } else {
                bindVoucher(cell);
            }
        } else {
            Timber.e("No node found to create voucher of id %s.", nodeID);
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (isDoubleClick(System.currentTimeMillis())) {
            Timber.d("Double tap detected on : %s", view);
            return;
        }

        // The parent node, not the clicked voucher, is passed to activateVoucher.
        ContentNode vouchersNode = ModelHolder.getInstance().getNodeById(this.parentId);

        TicketUtils.activateVoucher(this.getContext(), vouchersNode);
    }
}
