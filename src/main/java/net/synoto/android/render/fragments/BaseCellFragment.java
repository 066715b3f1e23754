package net.synoto.android.render.fragments;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.render.CellSpacing;
import net.synoto.android.util.TicketUtils;

/**
 * Shared base of the cell fragments: the views every cell layout has, the common binding of the
 * cell tags, and the tap handling.
 */
public abstract class BaseCellFragment extends Fragment implements View.OnClickListener {

    /** Taps closer together than this count as one. */
    private static final long DOUBLE_CLICK_MS = 500;

    protected View rootView;
    protected ContentNode cell;
    protected RelativeLayout cellContainer;
    protected TextView titleView;
    protected TextView subtitleView;
    protected TextView secondSubtitleView;
    protected ImageView imageView;

    /** Tag the fragment was added under, when the host needs to find it again. */
    protected String rowId;

    /**
     * Starts at 0, so the first tap is always accepted.
     */
    private long lastClickTime = 0;

    /**
     * Applies the tags every cell shares to the cell container: background colour, margin and
     * padding (in dp). Subclasses run their own styling after this.
     */
    protected void bindCell(ContentNode node) {
        // Nothing is applied without a node, a container or tags.
        if (node == null || cellContainer == null || !node.hasTags()) {
            return;
        }

        for (Triplet tag : node.getTags()) {
            // Tag names compare case-insensitively. Color.parseColor throws
            // IllegalArgumentException on a colour string it cannot read.
            if (tag.getSecond().equalsIgnoreCase("Style.Cell.BackgroundColor")) {
                cellContainer.setBackgroundColor(Color.parseColor(tag.getThird()));
            } else if (tag.getSecond().equalsIgnoreCase("Style.Cell.Padding")) {
                // The array is ordered top, right, bottom, left; setPadding takes left, top,
                // right, bottom.
                int[] padding = CellSpacing.getPadding(tag);
                cellContainer.setPadding(TicketUtils.dpToPx(padding[3]), TicketUtils.dpToPx(padding[0]),
                        TicketUtils.dpToPx(padding[1]), TicketUtils.dpToPx(padding[2]));
            } else if (tag.getSecond().equalsIgnoreCase("Style.Cell.Margin")) {
                int[] margins = CellSpacing.getMargins(tag);
                // Margins apply only when the parent's layout params support them; otherwise the
                // tag is ignored.
                if (cellContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cellContainer.getLayoutParams();
                    lp.setMargins(TicketUtils.dpToPx(margins[3]), TicketUtils.dpToPx(margins[0]),
                            TicketUtils.dpToPx(margins[1]), TicketUtils.dpToPx(margins[2]));
                    // Setting the params again makes the new margins take effect in layout.
                    cellContainer.setLayoutParams(lp);
                }
            }
        }
    }

    /** True when this tap follows the previous accepted one too closely. */
    protected boolean isDoubleClick(long nowMillis) {
        // Rejected taps leave lastClickTime alone. Taps at 0, 300 and 600 ms are therefore
        // accepted, rejected and accepted, since 600 - 0 is at least 500.
        if (nowMillis - lastClickTime < DOUBLE_CLICK_MS) {
            return true;
        }
        lastClickTime = nowMillis;
        return false;
    }

    /** Tells the user that the basket cannot be changed while a checkout is in progress. */
    protected void showInfoDialog() {
        // Needs an attached fragment, since the dialog is built on getActivity().
        new AlertDialog.Builder(getActivity())
                .setTitle(DataCacheHolder.getInstance().getString("Information"))
                .setMessage(DataCacheHolder.getInstance().getString("BasketLocked"))
                .setPositiveButton(DataCacheHolder.getInstance().getString("OK"), null)
                .show();
    }

    @Override
    public void onClick(View v) {
        // Only logs. Subclasses call it after their own double-click check.
        timber.log.Timber.d("Cell clicked: %s", cell != null ? cell.getNodeId() : "");
    }
}
