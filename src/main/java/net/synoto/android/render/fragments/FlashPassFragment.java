/*
 * Shows an animated pass for one child cell: a background animation cycles drawable frames named
 * from a prefix plus a two-digit index, the code text alternates with the current time, and an
 * optional photo ID button opens an enlarged image. onCreateView resolves the cell, its parent
 * node and the code/prefix pair, shows frame 00, and creates both handlers only when a code
 * exists. onResume then posts the two runnables and onPause removes them, so they run only while
 * the fragment is resumed. When the parent node is expired, onResume fills in the expiry text and
 * swaps the pass layout for the expired layout without starting the clock.
 */
package net.synoto.android.render.fragments;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.synoto.android.BaseActivity;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.model.ContentNode;
import net.synoto.android.util.DateUtils;
import net.synoto.android.util.DisplayUtils;
import net.synoto.android.util.TicketUtils;
import net.synoto.android.render.AutoResizeTextView;
import net.synoto.android.render.ImageActivity;
import net.synoto.android.render.VoucherFilter;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;

public class FlashPassFragment extends BaseCellFragment
{
    private AutoResizeTextView codeText;
    private ImageView flashImage;
    private LinearLayout flashPassContainer;
    private AutoResizeTextView expiredText;
    private LinearLayout expiredLayout;
    /**
     * Index of the frame currently shown; the frame cycler advances it before building the next
     * drawable name and wraps it back to 0 after 45.
     */
    private int frameIndex;
    private Handler imageHandler;
    private Handler clockHandler;
    /**
     * Set true in the constructor; both runnables post themselves again only while it is true.
     */
    private boolean running;
    private int frameDelay;
    private int clockDelay;
    private DecimalFormat frameFormat;
    private androidx.core.util.Pair<String, String> resourcePair;
    /**
     * True when the code text is on screen, so the next clock tick shows the time instead;
     * onCreateView sets it false once the code is shown.
     */
    private boolean showingTime;
    /**
     * The parent node found by ParentID; its kind decides whether the expired layout is used and
     * its tags drive the expiry text, while cell (the child) supplies the style and photo tags.
     */
    private ContentNode node;
    private String parentId;

    /**
     * Runs on imageHandler every frameDelay ms. Trace: with frameIndex 44 it shows frame
     * prefix+"45", sees 45 > 44 and resets to 0, so the next run shows "01"; frames 01 to 45 loop,
     * and 00 appears only as the first image set in onCreateView.
     */
    private final Runnable frameCycler = new Runnable()
    {
        @Override
        public void run()
        {
            final int FLASHIMAGESCOUNT = 45;

            try
            {
                frameIndex++;
                final String frameName = resourcePair.second + frameFormat.format(frameIndex);
                // getIdentifier returns 0 for a missing name and getDrawable(0) then throws, which
                // the catch only logs; the loop keeps rescheduling either way.
                final int id = getResources().getIdentifier(frameName, "drawable", AppContextHolder.getContext().getPackageName());
                final Drawable drawable = getResources().getDrawable(id);
                flashImage.setBackground(drawable);
            }
            catch (Exception ex)
            {
                timber.log.Timber.e("Exception trying to get drawing resources for FlashPass");
            }

            if (running)
            {
                if (frameIndex > FLASHIMAGESCOUNT - 1)
                {
                    frameIndex = 0;
                }
                imageHandler.postDelayed(frameCycler, frameDelay);
            }
        }
    };

    /**
     * Runs on clockHandler every clockDelay ms and alternates the code view between the current
     * time and the code. Because onCreateView leaves showingTime false, the first tick shows the
     * time and flips the flag, so the views go time at 2.1 s, code at 4.2 s, time at 6.3 s.
     */
    private final Runnable clockTicker = new Runnable()
    {
        @Override
        public void run()
        {
            String displayText = "";

            if (! showingTime)
            {
                final Date date = new Date();
                // kk is the 1-24 hour field, so midnight reads 24:mm rather than 00:mm.
                final SimpleDateFormat format = new SimpleDateFormat("kk:mm");
                displayText = format.format(date);
            }
            else
            {
                frameIndex++;
                displayText = resourcePair.first;

            }

            codeText.setText(displayText);

            if (running)
            {
                showingTime = ! showingTime;

                clockHandler.postDelayed(clockTicker, clockDelay);
            }
        }
    };

    /**
     * At 75 ms per frame the animation runs at about 13 frames a second, so the 45-frame loop
     * takes 45 × 75 = 3375 ms; the code/time swap happens every 2100 ms.
     */
    public FlashPassFragment()
    {
        frameIndex = 0;
        running = true;

        frameDelay = 75;
        clockDelay = 2100;
    }

    /**
     * Notifies the first activity on the stack under the tag "flashpass" and collapses the view
     * only when that activity has hideContent set; otherwise the fragment stays laid out.
     */
    private void hideView()
    {
        final String tag = "flashpass";
        BaseActivity act = (BaseActivity) AppData.getActivityStack().getFirst();
        act.onFragmentHidden(tag);
        if (act.hideContent)
        {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Decodes the Base64 tag value into a bitmap and shows it as the photo button's background,
     * then pads and shrinks the code text from dimension resources so both fit side by side.
     */
    private void showPhotoId(final String photoId)
    {
        byte[] imageBytes = Base64.decode(photoId, Base64.DEFAULT);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        final BitmapDrawable image = new BitmapDrawable(getResources(), bitmap);
        final ImageButton button = rootView.findViewById(R.id.imgPhotoIDButton);
        button.setVisibility(View.VISIBLE);
        button.setBackground(image);
        float paddingPx = getResources().getDimension(R.dimen.flashpass_photoid_leftpad);
        codeText.setPadding((int) paddingPx, 0, 0, 0);
        float textSizePx = getResources().getDimension(R.dimen.flashpass_photoid_code_textsize);
        codeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        // An empty label leaves both the button's content description and the zoom activity's
        // label extra unset.
        final String accessibilityLabel = cell.getTagValue("Style.Accessibility.Label");
        if (!accessibilityLabel.isEmpty())
        {
            button.setContentDescription(accessibilityLabel);
        }
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Intent zoomedImage = new Intent(getActivity(), ImageActivity.class);
                if (!accessibilityLabel.isEmpty())
                {
                    zoomedImage.putExtra("StyleAccessibilityLabel", accessibilityLabel);
                }
                zoomedImage.putExtra("bitmap", bitmap);
                final float displayWidth = DisplayUtils.getScreenWidth(getActivity());
                // A zoom tag such as "80%" on a 1080 px wide screen gives 1080 × 80 / 100 = 864
                // px; without the tag the full screen width is used, and a non-integer value such
                // as "80.5" makes parseInt throw.
                final String zoomPercentage = cell.getTagValue("Ticket_PhotoID_Zoom");
                float desiredWidth = displayWidth;
                if (!zoomPercentage.isEmpty())
                {
                    String val = zoomPercentage;
                    if (val.endsWith("%"))
                    {
                        val = val.substring(0, val.length() - 1);
                    }
                    desiredWidth = displayWidth * Integer.parseInt(val) / 100.0f;
                }
                zoomedImage.putExtra("activity-width-px", desiredWidth);
                // On API 16 and newer the activity opens with a scale-up animation that starts
                // from the button's own bounds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                    getActivity().startActivity(zoomedImage, options.toBundle());
                }
                else
                {
                    getActivity().startActivity(zoomedImage);
                }
            }
        });
    }

    /**
     * Labels the expired image with the cached "Expired" string and tints it when the cell has an
     * expired background tag. The expiry line in expiredText is rebuilt only when the config
     * enables rounding expiry down and the parent node has tags; otherwise it keeps what it
     * already shows.
     */
    private void showExpiry()
    {
        TextView expiredImageText = rootView.findViewById(R.id.expired_text_view);
        expiredImageText.setText(DataCacheHolder.getInstance().getString("Expired"));
        expiredImageText.setAllCaps(true);

        final String expiredBackgroundColor = cell.getTagValue("Style.Cell.BackgroundColor.Expired");

        if (!expiredBackgroundColor.isEmpty())
        {
            final ImageView expiredBackground = rootView.findViewById(R.id.expired_image_background);
            expiredBackground.setBackgroundColor(Color.parseColor(expiredBackgroundColor));
        }

        final Date expiredDate = DateUtils.parseDate(node.getExpiry());

        if ((ConfigFactory.createConfig().isRoundExpiryDownEnabled()) && node.hasTags())
        {
            String roundExpiryDownToTime = node.getTagValue("Ticket.RoundExpiryDownToTime");
            String displayRoundDownExpiryTime = node.getTagValue("DisplayRoundDownExpiryTime");
            // changeTime comes from DisplayRoundDownExpiryTime being "1" and changeDate from a
            // non-empty RoundExpiryDownToTime; together with a cancellation reason they choose
            // between a date-only line and a date-and-time line.
            boolean changeTime = displayRoundDownExpiryTime.equalsIgnoreCase("1");
            boolean changeDate = false;

            if (!roundExpiryDownToTime.isEmpty())
            {
                changeDate = true;
            }

            final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yyyy");
            final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

            String dateToDisplay = dateFormat.format(expiredDate);
            String timeToDisplay = timeFormat.format(expiredDate);

            final StringBuilder sb = new StringBuilder();
            sb.append(DataCacheHolder.getInstance().getString("Expired"));
            sb.append(" ");
            // This early text is replaced on both paths below.
            expiredText.setText(sb.toString());

            boolean cancelled = node.getTagValue("Ticket.ExpiryReason").equalsIgnoreCase("Cancellation");

            // With a rounding target and a cancellation reason, a DisplayRoundDownExpiryTime of
            // "1" ends the line after the date, giving "Expired <EEE d MMM yyyy>"; every other
            // case goes on to append the cached "At" string and the HH:mm time.
            if (changeDate && cancelled)
            {
                if (ConfigFactory.createConfig().isCancellationDateEnabled())
                {
                    dateToDisplay = dateFormat.format(expiredDate);
                    timeToDisplay = timeFormat.format(expiredDate);
                }
                sb.append(dateToDisplay);

                if (changeTime)
                {
                    expiredText.setText(sb.toString());
                    return;
                }
            }
            else
            {
                sb.append(dateToDisplay);
            }

            sb.append(" ");
            sb.append(DataCacheHolder.getInstance().getString("At"));
            sb.append(" ");

            sb.append(timeToDisplay);

            expiredText.setText(sb.toString());
        }
    }

    /**
     * Swaps the animated pass for the expired layout; onResume calls it after showExpiry so the
     * text is in place when the layout appears.
     */
    private void showExpiredLayout()
    {
        flashPassContainer.setVisibility(View.GONE);
        expiredLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the child cell by NodeID under ParentID and the parent node by ParentID, then
     * either prepares the pass or hides the fragment. The activity's hideContent flag is checked
     * again at the end, so it applies even when a code was found.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.voucher_flashpass_layout, container, false);
        cellContainer = rootView.findViewById(R.id.cell_background);
        expiredLayout = rootView.findViewById(R.id.layout_expired);
        expiredText = rootView.findViewById(R.id.txtExpiredAR);
        flashPassContainer = rootView.findViewById(R.id.flashpass_container);
        flashImage = rootView.findViewById(R.id.imgFlashPass);
        codeText = rootView.findViewById(R.id.textTicketWordCode);
        Typeface font = Typeface.createFromAsset(this.getActivity().getAssets(), "HelveticaWorld-Regular-AZNumeric.ttf");
        codeText.setTypeface(font, Typeface.BOLD);  //TypeFace is applied to code only.

        frameIndex = 0;
        // showingTime starts true but is set false as soon as a code is shown below; frame 00 is
        // drawn first.
        showingTime = true;

        final Bundle bundle = this.getArguments();
        final String id = bundle.getString("NodeID");
        parentId = bundle.getString("ParentID");
        cell = ModelHolder.getInstance().findChildNode(id, parentId);
        node = ModelHolder.getInstance().findNode(parentId);

        // The pair's first is the code text and second the drawable name prefix for the animation frames;
        // a null code hides the whole fragment.
        resourcePair = TicketUtils.getTicketWordAndColour(this.getActivity(), new Date(), cell);
        if (resourcePair.first != null)
        {
            codeText.setText(resourcePair.first);
            showingTime = false;
            // Frame resource names end in a two-digit index
            frameFormat = new DecimalFormat("00");

            final String frameName = resourcePair.second + frameFormat.format(frameIndex);

            final int frameId = getResources().getIdentifier(frameName, "drawable", this.getActivity().getPackageName());
            final Drawable drawable = getResources().getDrawable(frameId);
            flashImage.setBackground(drawable);

            // The handlers exist only when a code is present, and onPause and onResume test them
            // for null, so a pass without a code never animates or ticks.
            imageHandler = new Handler();
            clockHandler = new Handler();

            // The expired text colour falls back from the cell tag to the app foreground colour
            // (unset until a root page is styled); if neither is set the layout colour stays.
            String expiredColour = cell.getTagValue("Style.Cell.ForegroundColor");

            if (expiredColour.isEmpty())
            {
                expiredColour = AppData.getForegroundColor();
            }

            if (expiredColour != null && !expiredColour.isEmpty())
            {
                expiredText.setTextColor(Color.parseColor(expiredColour));
            }

            // The photo tag is looked up under two spellings, the underscore form first and then
            // the dotted one.
            String photoId = cell.getTagValue("Ticket_PhotoID");
            if (photoId.isEmpty())
            {
                timber.log.Timber.d("No tag by name Ticket_PhotoID, Try Ticket.PhotoID ... :(");
                photoId = cell.getTagValue("Ticket.PhotoID");
            }
            if (!photoId.isEmpty())
            {
                showPhotoId(photoId);
            }
        }
        else
        {
            // for some reason the code cannot be displayed, hide this fragment
            hideView();
        }

        rootView.setClickable(false);
        if (cell != null)
        {
            bindCell(cell);
        }

        BaseActivity act = (BaseActivity) AppData.getActivityStack().getFirst();
        if (act.hideContent)
        {
            rootView.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Removing the pending callbacks stops both loops while paused; without this, onResume would
     * post a second copy of each runnable and the animation and swap would run at double rate.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (imageHandler != null)
        {
            imageHandler.removeCallbacks(frameCycler);
        }
        if (clockHandler != null)
        {
            clockHandler.removeCallbacks(clockTicker);
        }
    }

    /**
     * The frame animation restarts even for an expired node, but the clock starts only when the
     * node is not expired, so an expired pass never swaps its code for the time.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (imageHandler != null)
        {
            imageHandler.postDelayed(frameCycler, frameDelay);
        }

        if (node.getKind() == VoucherFilter.VoucherState.EXPIRED)
        {
            showExpiry();
            showExpiredLayout();
        }
        else
        {
            // If the node isn't expired then start the clockTicker runnable
            if (clockHandler != null)
            {
                clockHandler.postDelayed(clockTicker, clockDelay);
            }
        }
    }
}
