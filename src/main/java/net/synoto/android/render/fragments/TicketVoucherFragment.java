/*
 * Renders one voucher row for a ticket node. onCreateView inflates the row, looks the node up by
 * the NodeID argument and passes it to bindTicket. bindTicket writes the title and subtitles in a
 * fixed order, where later writes replace earlier ones, and applies display settings taken from
 * the node's tags. It then fills the second subtitle according to which AppData list holds the
 * node: time left for active vouchers, a deadline for available ones, and the expiry time and
 * reason for expired ones. onClick ignores repeated taps and navigates only for non-leaf,
 * context-view or link nodes.
 */
package net.synoto.android.render.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.util.AssetReader;
import net.synoto.android.util.DateUtils;
import net.synoto.android.util.DisplayUtils;
import net.synoto.android.util.NodeUtils;
import net.synoto.android.render.image.BarcodeRenderer;
import net.synoto.android.render.image.NinePatchImageTarget;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;
import timber.log.Timber;

/**
 * This is the implementation of the {@link BaseCellFragment} for a ticket.
 *
 */
public class TicketVoucherFragment extends BaseCellFragment {

    /**
     * Created in onCreateView and used by onClick.
     */
    private NavigationEngine navigator;
    private ContentNode ticket = null;
    /**
     * Filled from the "Style.Voucher.SubtitlePrefix" tag during the tag pass, which runs before
     * the purchase-date subtitle reads it; if it is still empty there, the "Purchased" string is
     * used.
     */
    private String subtitlePrefix = "";
    /**
     * Set from the "Ticket.Timeout" tag and parsed as a date for available vouchers; if it stays
     * empty, no deadline is shown.
     */
    private String timeoutText = "";


    /**
     * Runs the same tag pass as the case where no style is found, so a found style produces the
     * same tag-driven output.
     */
    private void applyStyle(NodeStyle style) {
        applyTicketStyles(true);
    }

    /**
     * Walks the ticket's tags, matching the second element against the keys below while ignoring
     * case, and uses the third element as the value. When a key appears more than once, the last
     * tag wins. For example, two "Ticket.Display.Name" tags leave the second name as the title.
     * Reads the ticket field, which bindTicket sets before calling this.
     */
    private void applyTicketStyles(boolean hasStyleConfiguration) {
        for (Triplet tag : ticket.getTags()) {
            if (tag.getSecond().equalsIgnoreCase("Style.Icon")) {
                String iconUrl = tag.getThird();
                if (!iconUrl.isEmpty()) {
                    // Loads the icon with Glide as a bitmap into a NinePatchImageTarget on
                    // left_icon, then shows the view and sizes it using the screen width.
                    RequestBuilder<Bitmap> bitmapRequest = Glide.with(this).asBitmap();
                    bitmapRequest.load(iconUrl);
                    bitmapRequest.into(new NinePatchImageTarget(rootView.findViewById(R.id.left_icon), iconUrl));
                    rootView.findViewById(R.id.left_icon).setVisibility(View.VISIBLE);
                    new BarcodeRenderer(ticket, DisplayUtils.getScreenWidth(getContext())).applyIconSize(rootView.findViewById(R.id.left_icon));
                }
            } else if (tag.getSecond().equalsIgnoreCase("Ticket.Display.Name")) {
                String title = tag.getThird();
                if (!title.isEmpty()) {
                    titleView.setText(AssetReader.processText(title));
                }
            } else if (tag.getSecond().equalsIgnoreCase("Style.Voucher.SubtitlePrefix")) {
                subtitlePrefix = tag.getThird();
            } else if (tag.getSecond().equalsIgnoreCase("Ticket.Timeout")) {
                timeoutText = tag.getThird();
            } else if (tag.getSecond().equalsIgnoreCase("Ticket_InvalidDevice")
                    && tag.getThird().equalsIgnoreCase("1")) {
                secondSubtitleView.setText(DataCacheHolder.getInstance().getString("PurchasedOnDifferentDevice"));
                secondSubtitleView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Later writes replace earlier ones: the title can be replaced by a display-name tag, and the
     * subtitle by the price and then by the purchase date. The second subtitle comes from the
     * first of the active, available and expired lists that contains the node.
     */
    private void bindTicket(ContentNode node) {
        ticket = node;
        titleView.setText(AssetReader.processText(node.getTitle()));

        if (!node.getSubtitle().isEmpty()) {
            subtitleView.setText(AssetReader.processText(node.getSubtitle()));
            subtitleView.setVisibility(View.VISIBLE);
        }

        bindCell(node);

        String styleID = "";
        NodeStyle nodeStyle = null;
        // Styles are looked up under the node's "Style.ID" tag; in every path the tag pass still
        // runs.
        if (ConfigFactory.createConfig().useNodeStyles()) {
            styleID = node.getTagValue("Style.ID");
            nodeStyle = StyleCacheHolder.getInstance().findStyle(styleID);

            if (nodeStyle != null) {
                applyStyle(nodeStyle);
            } else {
                // Set the icon to the default icon image as no images are available to be used
                applyTicketStyles(false);
            }
        } else {
            applyTicketStyles(false);
        }

        if (node.getNodeType().equalsIgnoreCase("Node.Orderable.Purchaseable")) {
            // Formats the price to two decimals after the character with code 163, so 3.5 becomes
            // "3.50". String.format uses the default locale, so the decimal separator can vary.
            String amount = (char) 163 + String.format("%.2f", node.getPrice());
            subtitleView.setText(amount);
            subtitleView.setVisibility(View.VISIBLE);
        }


        // A creation time of zero or less shows no purchase line. Otherwise the text reads prefix,
        // date, the "At" string and the time.
        if (DateUtils.toMillis(node.getCreationTime()) > 0) {
            Date beginTime = DateUtils.parseDate(node.getCreationTime());

            // Uses the device's default locale and time zone, giving for example a short day name,
            // day, short month and year, then 24-hour time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

            String date = dateFormat.format(beginTime);
            String time = timeFormat.format(beginTime);

            if (this.subtitlePrefix.isEmpty()) {
                subtitlePrefix = DataCacheHolder.getInstance().getString("Purchased");
            }

            subtitleView.setText(
                    subtitlePrefix +
                            " " + date + " " +
                            DataCacheHolder.getInstance().getString("At") +
                            " " + time
            );
            subtitleView.setVisibility(View.VISIBLE);
        }

        if (NodeUtils.isNodeListed(node, AppData.getActiveVouchers())) {
            String expiring = DataCacheHolder.getInstance().getString("ExpiresIn");
            Date end = node.getExpiryDate();
            long currentMillis = DateUtils.now().getTime();
            // Milliseconds left until expiry. More than 86,400,000 shows whole days only, so
            // 90,000,000 gives "1 days". More than 3,600,000 shows hours plus any minutes, so
            // 5,400,000 gives 1 hour and 30 minutes. More than 60,000 shows minutes and seconds,
            // so 150,000 gives 2 minutes and 30 seconds. Anything at or below 60,000, including a
            // past expiry, adds nothing after the "ExpiresIn" label.
            long difference = end.getTime() - currentMillis;

            if (difference > (24 * 60 * 60 * 1000)) {
                expiring = expiring +
                        " " +
                        (difference / (24 * 60 * 60 * 1000)) +
                        " " +
                        DataCacheHolder.getInstance().getString("Days").toLowerCase() +
                        ", ";
            } else if (difference > (60 * 60 * 1000)) {
                long hours = difference / (60 * 60 * 1000);

                // Exactly one hour takes the singular "Hour" string; two or more take "Hours".
                if (hours > 1) {
                    expiring = expiring +
                            " " +
                            hours +
                            " " +
                            DataCacheHolder.getInstance().getString("Hours").toLowerCase() +
                            ", ";
                } else {
                    expiring = expiring +
                            " " +
                            hours +
                            " " +
                            DataCacheHolder.getInstance().getString("Hour").toLowerCase() +
                            ", ";
                }

                long minutesDiff = difference % (60 * 60 * 1000);
                long minutes = minutesDiff / (60 * 1000);

                if (minutes > 0) {
                    expiring = expiring +
                            " " +
                            minutes +
                            " " +
                            DataCacheHolder.getInstance().getString("Minutes").toLowerCase() +
                            ", ";
                }
            } else if (difference > (60 * 1000)) {
                long minutes = difference / (60 * 1000);

                // Any value from 60,001 to 119,999 ms floors to 1 minute and shows
                // "LessThanAMinute", with no seconds.
                if (minutes <= 1) {
                    expiring = expiring +
                            " " +
                            DataCacheHolder.getInstance().getString("LessThanAMinute");
                } else {
                    expiring = expiring +
                            " " +
                            minutes +
                            " " +
                            DataCacheHolder.getInstance().getString("Minutes").toLowerCase() +
                            ", ";

                    long secondsDiff = difference % (60 * 1000);
                    long seconds = secondsDiff / 1000;

                    if (seconds > 0) {
                        expiring = expiring +
                                " " +
                                seconds +
                                " " +
                                DataCacheHolder.getInstance().getString("Seconds").toLowerCase() + ", ";
                    }
                }
            }

            // Each branch ends its pieces with ", ", so the last one is trimmed before display.
            if (expiring.endsWith(", ")) {
                expiring = expiring.substring(0, (expiring.length() - 2));
            }

            expiring = AssetReader.processText(expiring);

            secondSubtitleView.setText(expiring);
            secondSubtitleView.setVisibility(View.VISIBLE);
        } else if (NodeUtils.isNodeListed(node, AppData.getAvailableVouchers())) {
            // Returning here skips the visibility call at the end, so the second subtitle stays as
            // the tag pass left it.
            if (this.timeoutText.isEmpty()) {
                return;
            }

            // The timeout tag is parsed as a date and shown as "AvailableUntil", the date, "At"
            // and the time.
            Date beginTime = DateUtils.parseDate(this.timeoutText);

            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

            String date = dateFormat.format(beginTime);
            String time = timeFormat.format(beginTime);

            String availableUntil = DataCacheHolder.getInstance().getString("AvailableUntil") +
                    " " + date + " " +
                    DataCacheHolder.getInstance().getString("At") +
                    " " + time;

            secondSubtitleView.setText(availableUntil);
        } else if (NodeUtils.isNodeListed(node, AppData.getExpiredVouchers())) {
            Date ticketExpiryDate = DateUtils.parseDate(node.getExpiryDate());

            // A parsed expiry of zero or less milliseconds ends binding without an expiry line.
            long millis = DateUtils.toMillis(ticketExpiryDate);

            if (millis <= 0) {
                return;
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

            // DateFormat.format accepts a Number, so the millisecond value is formatted directly
            // as a date.
            String date = dateFormat.format(millis);
            String time = timeFormat.format(millis);

            String expired = DataCacheHolder.getInstance().getString("Expired") +
                    " " + date + " " +
                    DataCacheHolder.getInstance().getString("At") +
                    " " + time + ".";

            // When the expiry-reason tag is non-empty, it is appended after the "ExpiredDueTo"
            // string.
            String expiredBecause = node.getTagValue("Ticket.ExpiryReason");

            if (!expiredBecause.isEmpty()) {
                expired += " " + DataCacheHolder.getInstance().getString("ExpiredDueTo") + " " + expiredBecause;
            }

            secondSubtitleView.setText(expired);
        } else {
            // A node in none of the three lists gets no second-subtitle text here.
            return;
        }

        secondSubtitleView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates a new instance of a fragment representing a Row in a list.
     *
     * @param node   The node to be represented by the row.
     * @param rowId The unique ID to help identify the fragment after creation.
     *
     * @return The fragment representing the row.
     */
    public static TicketVoucherFragment createInstance(ContentNode node, String rowId) {
        // These fields are not put into the arguments; the row's view comes from the NodeID
        // argument that the caller sets.
        TicketVoucherFragment fragment = new TicketVoucherFragment();
        fragment.ticket = node;
        fragment.rowId = rowId;

        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The base-class view fields must be assigned before bindTicket, which writes to all of
        // them.
        this.rootView = inflater.inflate(R.layout.ticket_voucher_layout, container, false);

        titleView = rootView.findViewById(R.id.title);
        subtitleView = rootView.findViewById(R.id.subtitle_one);
        secondSubtitleView = rootView.findViewById(R.id.subtitle_two);
        cellContainer = rootView.findViewById(R.id.cell_background);
        imageView = rootView.findViewById(R.id.layout_image_background);

        Bundle arg = getArguments();
        String nodeID = arg.getString("NodeID");

        // If no node is found, the error is logged and the row stays unbound but still clickable.
        ContentNode node = ModelHolder.getInstance().getNodeById(nodeID);
        navigator = new NavigationEngine(getContext());

        if (node != null) {
            bindTicket(node);
        } else {
            Timber.e("No node found to create voucher in list of id %s.", nodeID);
        }

        rootView.setClickable(true);
        rootView.setOnClickListener(this);

        return this.rootView;
    }

    @Override
    public void onClick(View view) {
        // Taps that isDoubleClick reports as repeats are dropped before the base click handling
        // and navigation.
        if (isDoubleClick(System.currentTimeMillis())) {
            Timber.d("Double tap detected on : %s", view);
            return;
        }

        super.onClick(view);

        // If it's not a leaf node then clicking on it should navigate.
        Bundle arg = this.getArguments();
        String nodeID = arg.getString("NodeID");

        ContentNode node = ModelHolder.getInstance().getNodeById(nodeID);

        // Navigation happens when the node is not of the "Leaf" kind, or its URI contains
        // "GenerateContextViewNodes", or its type contains "Node.Link"; a plain leaf does nothing
        // more.
        if (node != null && (!node.getNodeKind().equalsIgnoreCase("Leaf") ||
                node.getUri().contains("GenerateContextViewNodes") ||
                node.getNodeType().contains("Node.Link"))) {
            navigator.navigateToNode(nodeID);
        }
    }

    /** The row's unique id, used as the fragment's tag when it is added. */
    String rowId;
}
