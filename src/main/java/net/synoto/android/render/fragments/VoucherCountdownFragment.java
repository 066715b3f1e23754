/*
 * Shows a live countdown to a ticket's expiry inside a cell, plus an optional line giving the
 * expiry or the activation date. onCreateView binds the views and localises the unit labels. It
 * loads the cell as a child of "ParentID" and the ticket as the parent node. It then styles the
 * cell, which may set hideExpiryDate, and only after that builds the date line, because the date
 * line reads that flag. If the expiry lies ahead, a one-second CountDownTimer refreshes the day,
 * hour, minute and second fields. When the clock passes expiry, the timer marks the ticket
 * EXPIRED, hides the countdown and asks the host BrowserActivity to reload the parent node.
 * onDestroyView cancels the timer.
 */
package net.synoto.android.render.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.util.DateUtils;
import net.synoto.android.render.AutoResizeTextView;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.VoucherFilter;
import net.synoto.lothianbuses.R;

public class VoucherCountdownFragment extends BaseCellFragment {

    // all fragments must have a default empty constructor so can be restored by system
    private boolean hideExpiryDate = false;
    /**
     * The parent node; it supplies the expiry time and the round-down and activation tags.
     */
    private ContentNode ticket;
    /**
     * Kept so the expiry handler can reload the parent node.
     */
    private String parentId;
    /**
     * Unit labels take the subtitle font, and value fields take the title font; all of them take
     * the text colour.
     */
    private TextView
            daysLabel,
            hoursLabel,
            minutesLabel,
            secondsLabel,
            daysValue,
            hoursValue,
            minutesValue,
            secondsValue;
    /**
     * Shows the expiry or activation line, and takes the title font and text colour.
     */
    private AutoResizeTextView expiredText;
    private ProgressBar progressSpinner;
    /**
     * Null unless the ticket was still valid when the view was created.
     */
    private CountDownTimer countdownTimer;

    /**
     * Applies the cached style's colour and fonts, then scans the tags with override on. That scan
     * skips the colour and font tags, so it only picks up the hide-expiration flag.
     */
    private void applyStyle (NodeStyle style) {

        String textColour = style.titleFontColour;
        if (textColour != null) {
            setTextColour(Color.parseColor(style.titleFontColour));
        }

        if (style.titleFontName != null) {
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), style.titleFontName + ".ttf");
            setTitleFont(font);
        }

        if (style.subtitleFontName != null) {
            Typeface subtitlefont = Typeface.createFromAsset(getActivity().getAssets(), style.subtitleFontName + ".ttf");
            setSubtitleFont(subtitlefont);
        }
        this.applyCellStyles(true);
    }

    /**
     * The else-if chain lets each tag hit at most one branch. hideExpiryDate is set only by a
     * value of "1" and is never reset to false here.
     */
    private void applyCellStyles(boolean overrideStyle) {

        List<Triplet> tags = this.cell.getTags();
        for (Triplet triplet : tags) {

            if (triplet.getSecond().equalsIgnoreCase("Style.Cell.ForegroundColor") && !overrideStyle) {
                setTextColour(Color.parseColor(triplet.getThird()));
            } else if (triplet.getSecond().equalsIgnoreCase("Style.Cell.FontName") && !overrideStyle) {
                setTitleFont(Typeface.createFromAsset(getActivity().getAssets(), triplet.getThird() + ".ttf"));
            } else if (triplet.getSecond().equalsIgnoreCase("Style.Cell.Subtitle.FontName") && !overrideStyle) {
                setSubtitleFont(Typeface.createFromAsset(getActivity().getAssets(), triplet.getThird() + ".ttf"));
            } else if (triplet.getSecond().equalsIgnoreCase("Style.Cell.HideExpirationDate") && triplet.getThird().equalsIgnoreCase("1")) {
                hideExpiryDate = true;
            }
        }
    }

    /**
     * Uses the same precedence as the key/value cell: a cached style by "Style.Id" when node
     * styles are enabled and it exists, and otherwise the cell's own tags.
     */
    private void bindNode(final ContentNode node) {
        this.bindCell(node);

        net.synoto.android.AppConfig config = ConfigFactory.createConfig();

        if (config.useNodeStyles()) {
            String styleId = node.getTagValue("Style.Id");
            NodeStyle style = StyleCacheHolder.getInstance().findStyle(styleId);
            if (style != null) {
                applyStyle(style);
            } else {
                this.applyCellStyles(false);
            }
        } else {
            this.applyCellStyles(false);
        }
    }

    private void setSubtitleFont(Typeface subtitlefont) {

        // A null typeface leaves the labels as inflated.
        if (subtitlefont != null) {
            this.daysLabel.setTypeface(subtitlefont, Typeface.NORMAL);
            this.hoursLabel.setTypeface(subtitlefont, Typeface.NORMAL);
            this.minutesLabel.setTypeface(subtitlefont, Typeface.NORMAL);
            this.secondsLabel.setTypeface(subtitlefont, Typeface.NORMAL);
        }
    }

    private void setTextColour (int colour) {

        this.daysLabel.setTextColor(colour);
        this.hoursLabel.setTextColor(colour);
        this.minutesLabel.setTextColor(colour);
        this.secondsLabel.setTextColor(colour);

        this.daysValue.setTextColor(colour);
        this.hoursValue.setTextColor(colour);
        this.minutesValue.setTextColor(colour);
        this.secondsValue.setTextColor(colour);

        this.expiredText.setTextColor(colour);

        // Before Lollipop the spinner is tinted through a DrawableCompat wrapper. From Lollipop
        // on, an SRC_IN colour filter replaces its colours with the given colour and keeps their
        // alpha.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = DrawableCompat.wrap(this.progressSpinner.getIndeterminateDrawable());
            DrawableCompat.setTint(drawable, colour);
            this.progressSpinner.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        } else {
            this.progressSpinner.getIndeterminateDrawable().setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTitleFont(Typeface font) {

        if (font != null) {
            this.daysValue.setTypeface(font, Typeface.NORMAL);
            this.hoursValue.setTypeface(font, Typeface.NORMAL);
            this.minutesValue.setTypeface(font, Typeface.NORMAL);
            this.secondsValue.setTypeface(font, Typeface.NORMAL);
            this.expiredText.setTypeface(font, Typeface.NORMAL);
        }
    }

    private void updateCountdown() {
        // Whole seconds between the local expiry and now; Math.abs keeps every unit non-negative.
        long diff = Math.abs(DateUtils.toLocalTime(this.ticket.getExpiry()).getTime() - DateUtils.now().getTime()) / 1000;

        long totalMinutes = diff / 60;
        long totalHours = totalMinutes / 60;
        long days = totalHours / 24;

        // Each unit is the remainder after the larger unit. For example, 93784 s gives 1563 min,
        // 26 h and 1 day, leaving 4 s, 3 min and 2 h.
        long seconds = diff - totalMinutes * 60;
        long minutes = totalMinutes - 60 * totalHours;
        long hours = totalHours - 24 * days;

        // Leading zero units are blanked, each only when all larger units are zero as well. For
        // example, 0 d 0 h 5 min 7 s shows blank, blank, 5 and 7. Seconds are always shown.
        if (days == 0) {
            this.daysValue.setText("");
        } else {
            this.daysValue.setText(String.valueOf(days));
        }

        if (days == 0 && hours == 0) {
            this.hoursValue.setText("");
        } else {
            this.hoursValue.setText(String.valueOf(hours));
        }

        if (days == 0 && hours == 0 && minutes == 0) {
            this.minutesValue.setText("");
        } else {
            this.minutesValue.setText(String.valueOf(minutes));
        }

        this.secondsValue.setText(String.valueOf(seconds));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.voucher_countdown_layout, container, false);

        this.cellContainer = rootView.findViewById(R.id.cell_background);
        this.imageView = rootView.findViewById(R.id.layout_image_background);

        this.expiredText = rootView.findViewById(R.id.txtExpiredAR);
        daysLabel = rootView.findViewById(R.id.tvCountdownDaysLabel);
        hoursLabel = rootView.findViewById(R.id.tvCountdownHoursLabel);
        minutesLabel = rootView.findViewById(R.id.tvCountdownMinutesLabel);
        secondsLabel = rootView.findViewById(R.id.tvCountdownSecondsLabel);
        daysValue = rootView.findViewById(R.id.tvCountdownDays);
        hoursValue = rootView.findViewById(R.id.tvCountdownHours);
        minutesValue = rootView.findViewById(R.id.tvCountdownMinutes);
        secondsValue = rootView.findViewById(R.id.tvCountdownSeconds);
        this.progressSpinner = rootView.findViewById(R.id.countdown_progress_spinner);

        // Unit label texts come from the cached string table by key.
        daysLabel.setText(DataCacheHolder.getInstance().getString("Days"));
        hoursLabel.setText(DataCacheHolder.getInstance().getString("Hours"));
        minutesLabel.setText(DataCacheHolder.getInstance().getString("Minutes"));
        secondsLabel.setText(DataCacheHolder.getInstance().getString("Seconds"));

        net.synoto.android.AppConfig config = ConfigFactory.createConfig();
        if (config.hideCountdownDays()) {
            // Only the day display is hidden; days are still computed and written to it.
            rootView.findViewById(R.id.day_display_holder).setVisibility(View.GONE);
        }

        Bundle args = this.getArguments();
        String cellNodeId = args.getString("NodeID");
        parentId = args.getString("ParentID");

        // The cell is looked up under its parent, and the parent itself is the ticket whose expiry
        // drives the countdown.
        this.cell = ModelHolder.getInstance().getChildNode(cellNodeId, parentId);
        this.ticket = ModelHolder.getInstance().getNode(parentId);

        if (this.cell != null) {
            // Styling must run before the date line below, because it can set hideExpiryDate.
            this.bindNode(this.cell);
        }

        // decide whether or not to show the expiry date
        final Date expiry = this.ticket.getExpiry();
        // Both date strings are built from the expiry converted to local time.
        final Date expiryDate = DateUtils.toLocalTime(expiry);

        // When the expiry date is disabled in config, the text view keeps its inflated content and
        // visibility.
        if (ConfigFactory.createConfig().isExpiryDateEnabled()) {

            boolean applyRoundDown = false;
            boolean displayRoundDownExpiryTime = false;
            boolean checkRoundDownTag = false;

            // Round-down is considered only when config enables it and the ticket is not hiding
            // its expiry date.
            if (ConfigFactory.createConfig().isRoundExpiryDownEnabled() && !hideExpiryDate) {
                checkRoundDownTag = true;
            }

            if (checkRoundDownTag) {
                String roundDownTime = this.ticket.getTagValue("Ticket.RoundExpiryDownToTime");
                displayRoundDownExpiryTime = this.ticket.getTagValue("DisplayRoundDownExpiryTime").equalsIgnoreCase("1");

                // Only the presence of a round-down time matters here; an empty tag value turns
                // round-down off.
                applyRoundDown = !roundDownTime.isEmpty();
            }

            // Either the expiry line is built, or, when the config shows the activation date, the
            // activation line is.
            if (!ConfigFactory.createConfig().showActivationDate()) {

                SimpleDateFormat normalFormat = new SimpleDateFormat("EEE d MMM yyyy");
                SimpleDateFormat exactTimeFormat = new SimpleDateFormat("HH:mm");
                String expiryDateString = normalFormat.format(expiryDate);

                String expiryDateTimeString = exactTimeFormat.format(expiryDate);


                StringBuilder headerText = new StringBuilder();
                headerText.append(DataCacheHolder.getInstance().getString("ExpiresOn"));
                headerText.append(" ");

                // The label alone is set first; the branches below replace it with the full text.
                this.expiredText.setText(headerText.toString());

                if (applyRoundDown) {

                    if (ConfigFactory.createConfig().isRoundDownPreviousDay()) {
                        // With round-down and the previous-day setting, the shown date is one day
                        // before the expiry date.
                        headerText.append(normalFormat.format(DateUtils.addDays(expiryDate, -1)));
                    } else {
                        headerText.append(expiryDateString);
                    }

                    // the round-down time follows the date only when the ticket asks to display it
                    if (displayRoundDownExpiryTime) {
                        headerText.append(" ").append(DataCacheHolder.getInstance().getString("At")).append(" ").append(expiryDateTimeString);
                    }
                    this.expiredText.setText(headerText.toString());

                } else {
                    // Without round-down, the line always ends with the cached "At" word and the
                    // 24-hour expiry time.
                    headerText.append(expiryDateString);
                    headerText.append(" ");
                    headerText.append(DataCacheHolder.getInstance().getString("At"));
                    headerText.append(" ");
                    headerText.append(expiryDateTimeString);

                    this.expiredText.setText(headerText.toString());
                }

                // The text is built even when hidden, and the flag decides only its visibility.
                this.expiredText.setVisibility(hideExpiryDate ? View.GONE : View.VISIBLE);
            } else {
                String dateStr = this.ticket.getTagValue("Ticket.Activated");
                // An empty "Ticket.Activated" tag leaves the text view as it was.
                if (!dateStr.isEmpty()) {
                    Date activatedDate = DateUtils.parseDate(dateStr);
                    // A parsed value equal to the epoch, Date(0), is treated as no activation, and
                    // nothing is shown.
                    if (!activatedDate.equals(new Date(0))) {

                        activatedDate = DateUtils.toLocalTime(activatedDate);

                        SimpleDateFormat normalFormat = new SimpleDateFormat("EEE d MMM yyyy");
                        SimpleDateFormat exactTimeFormat = new SimpleDateFormat("HH:mm");

                        String activeDateString = normalFormat.format(activatedDate);
                        String activeTimeString = exactTimeFormat.format(activatedDate);

                        String headerText = DataCacheHolder.getInstance().getString("ActivatedOn");
                        String atText = DataCacheHolder.getInstance().getString("At");

                        String footerText = activeDateString + " " + atText + " " + activeTimeString;

                        this.expiredText.setText(headerText + " " + footerText);

                        this.expiredText.setVisibility(View.VISIBLE);
                    }
                }
            }

        }

        this.rootView.setClickable(false);

        // Milliseconds left until expiry; both times come from the same DateUtils clock, with the
        // expiry converted to local time.
        long diffMillis = DateUtils.toLocalTime(expiry).getTime() - DateUtils.now().getTime();
        if (diffMillis > 0) {
            // Fills the fields at once so they are set before the timer's first tick is delivered.
            this.updateCountdown();

            // Ticks every 1000 ms for the whole remaining time.
            countdownTimer = new CountDownTimer(diffMillis, 1000) {
                public void onTick(long millisUntilFinished) {

                    // The remaining time is recomputed from the clock on each tick, and
                    // millisUntilFinished is ignored, so the display follows the clock.
                    long diffTime = DateUtils.toLocalTime(expiry).getTime() - DateUtils.now().getTime();
                    if (diffTime > 0) {
                        updateCountdown();
                    } else {
                        // Marks the shared ticket node expired and stops further ticks before
                        // hiding the countdown.
                        ticket.setVoucherState(VoucherFilter.VoucherState.EXPIRED);
                        cancel();

                        rootView.findViewById(R.id.frameLayoutVoucher).setVisibility(View.GONE);
                        expiredText.setVisibility(View.GONE);

                        try
                        {
                            ((BrowserActivity)getActivity()).reloadNode(parentId);
                        }
                        catch (Exception e)
                        {
                            timber.log.Timber.e("Tried and failed to update the UI");
                        }
                    }
                }

                // The last tick comes just before the expiry, so the end runs the expiry check once more.
                public void onFinish() {
                    // The 0 is ignored, since onTick reads the clock itself.
                    onTick(0);
                }

            }.start();

        } else {
            // Already expired when created: the countdown and date line are hidden, and no timer
            // is started.
            this.rootView.findViewById(R.id.frameLayoutVoucher).setVisibility(View.GONE);
            this.expiredText.setVisibility(View.GONE);
        }

        return this.rootView;
    }

    // The timer belongs to this view: it stops with it, and a new view starts its own.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer is null when the ticket had already expired at creation, hence the check.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

}
