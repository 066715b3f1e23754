/*
 * Renders a form-control node as a single button and turns taps into requests. onCreateView finds
 * the node, then bindNode styles the button either from a shared NodeStyle (when the config
 * enables node styles and the Style.Id tag names a known style) or from the node's own Style.Cell
 * tags. The same tag pass records confirmMessage and disableOnClick, which later clicks read. A
 * tap stores the postback URI and may ask for confirmation. It then dispatches a
 * HandleControlClickEvent request when the network is connected, or only navigates to the node
 * when it is not.
 */
package net.synoto.android.render.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import net.synoto.android.comms.ConnectivityChecker;
import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.util.AssetReader;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;

public class FormControlFragment extends BaseCellFragment
{

    LinearLayout titleHolder;
    Button button;
    private NavigationEngine controller;
    /**
     * Set from the ConfirmationMessage tag; an empty value sends the click without showing a
     * dialog.
     */
    String confirmMessage = "";
    /**
     * Set by a DisableOnClick tag equal to "true" in any case; the button is then made unclickable
     * after an online send.
     */
    boolean disableOnClick = false;

    /**
     * Applies a NodeStyle. Alignment values other than left, right or center leave the gravity
     * alone, and bgColour is painted on the button only when no cell container was found. It ends
     * with applyCellStyles(true), which then reads only the behaviour tags.
     */
    private void applyStyle(NodeStyle style)
    {
        if (null != style.titleTextAlign)
        {
            if (style.titleTextAlign.equalsIgnoreCase("left"))
            {
                button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }
            else
            {
                if (style.titleTextAlign.equalsIgnoreCase("right"))
                {
                    button.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                }
                else
                {
                    if (style.titleTextAlign.equalsIgnoreCase("center"))
                    {
                        button.setGravity(Gravity.CENTER);
                    }
                }
            }
        }
        if (null != style.titleFontColour)
        {
            button.setTextColor(Color.parseColor(style.titleFontColour));
        }
        if (null != style.titleFontSize)
        {
            // setTextSize(float) takes scaled-pixel units, so a titleFontSize of 14 means 14sp.
            button.setTextSize(style.titleFontSize);
        }
        if (null != style.bgColour)
        {
            if (null == cellContainer)
            {
                button.setBackgroundColor(Color.parseColor(style.bgColour));
            }
        }
        applyCellStyles(true);
    }

    /**
     * Walks the cell's tags once. With styleDefined true every style guard passes, so only
     * ConfirmationMessage and DisableOnClick take effect and the NodeStyle keeps control of
     * alignment, colour, size and background. With false, TextAlign sets the gravity,
     * ForegroundColor the text colour, FontSize the size, and BackgroundColor colours the button
     * only when cellContainer is null.
     */
    private void applyCellStyles(boolean styleDefined)
    {
        for (Triplet tag : cell.getTags())
        {
            if (!tag.getSecond().equalsIgnoreCase("Style.Cell.TextAlign") || styleDefined)
            {
                if (!tag.getSecond().equalsIgnoreCase("Style.Cell.ForegroundColor") || styleDefined)
                {
                    if (!tag.getSecond().equalsIgnoreCase("Style.Cell.FontSize") || styleDefined)
                    {
                        if (tag.getSecond().equalsIgnoreCase("ConfirmationMessage"))
                        {
                            confirmMessage = tag.getThird();
                        }
                        else
                        {
                            // This guard sends a BackgroundColor tag to the else branch only when
                            // there is no cell container and no NodeStyle; every other tag falls
                            // through to the DisableOnClick check, which matches "true"
                            // case-insensitively.
                            if (!tag.getSecond().equalsIgnoreCase("Style.Cell.BackgroundColor") || null != cellContainer || styleDefined)
                            {
                                if (tag.getSecond().equalsIgnoreCase("DisableOnClick") && tag.getThird().equalsIgnoreCase("true"))
                                {
                                    disableOnClick = true;
                                }
                            }
                            else
                            {
                                button.setBackgroundColor(Color.parseColor(tag.getThird()));
                            }
                        }
                    }
                    else
                    {
                        // Font size choice: "FitWidth" gives 25dp, any other value on a
                        // Node.FormControls.Label cell gives 8dp, and otherwise the value is
                        // parsed by AssetReader and applied in sp.
                        if (tag.getThird().equalsIgnoreCase("FitWidth"))
                        {
                            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                            timber.log.Timber.e("Random DP setting FIX IT!");
                        }
                        else
                        {
                            if (cell.getType().equalsIgnoreCase("Node.FormControls.Label"))
                            {
                                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                                timber.log.Timber.e("Random DP setting FIX IT!");
                            }
                            else
                            {
                                final float fontSize = AssetReader.parseFontSize(tag.getThird());

                                button.setTextSize(fontSize);
                            }
                        }
                    }
                }
                else
                {
                    button.setTextColor(Color.parseColor(tag.getThird()));
                }
            }
            else
            {
                final String align = tag.getThird();
                if (align.equalsIgnoreCase("left"))
                {
                    button.setGravity(Gravity.START);
                    button.setGravity(Gravity.CENTER_VERTICAL);
                }
                if (align.equalsIgnoreCase("right"))
                {
                    button.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                }
                if (align.equalsIgnoreCase("center"))
                {
                    button.setGravity(Gravity.CENTER);
                }
            }
        }
    }

    /**
     * Sets the button text from the node name, attaches this fragment as its click listener and
     * hides the title holder so only the button shows.
     */
    private void bindNode(ContentNode cell)
    {
        button = rootView.findViewById(R.id.btnFormControlButton);
        button.setText(AssetReader.formatText(cell.getName()));
        button.setVisibility(View.VISIBLE);
        // Clearing the transformation method removes the button's default all-caps rendering, so
        // the node name keeps its case.
        button.setTransformationMethod(null);
        button.setOnClickListener(this);

        titleHolder.setVisibility(View.GONE);
        bindCell(cell);

        // A missing or unknown Style.Id falls back to tag styling, the same as when node styles
        // are off.
        if (ConfigFactory.createConfig().useNodeStyles())
        {
            String userStyleId = cell.getTagValue("Style.Id");
            final NodeStyle style = StyleCacheHolder.getInstance().findStyle(userStyleId);
            if (style != null)
            {
                applyStyle(style);
            }
            else
            {
                applyCellStyles(false);
            }
        }
        else
        {
            applyCellStyles(false);
        }

    }

    /**
     * Only the connected path disables the button and sends the event; offline, the tap just
     * navigates to the node, so disableOnClick has no effect then.
     */
    private void sendClick(String nodeID)
    {

        if (ConnectivityChecker.isNetworkConnected())
        {
            if (disableOnClick)
            {
                button.setClickable(false);
            }
            // Create a parameter bundle
            final Map<String, String> parameters = new HashMap<String, String>();

            parameters.put("InitType", "HandleControlClickEvent");
            parameters.put("ControlNodeID", nodeID);

            // Hide the keyboard that may still be open
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Tell the controller to dispatch the request for processing
            controller.dispatchRequest(null, parameters);

        }
        else
        {
            controller.navigateToNode(nodeID);
        }

    }

    /**
     * Only the NodeID argument is used. cellContainer and imageView are looked up only when the
     * node lacks either iterator tag; for iterator children they stay null, which lets a
     * BackgroundColor tag or a style colour paint the button itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_main_layout, container, false);

        // Retrieve the node ID from the passed in bundle arguments
        final Bundle bundle = this.getArguments();
        final String id = bundle.getString("NodeID");

        controller = new NavigationEngine(getActivity());
        cell = ModelHolder.getInstance().findNode(id);

        titleHolder = rootView.findViewById(R.id.title_subtitle_holder);
        if (cell != null)
        {

            if (!cell.hasTag("IteratorChildIndex") || !cell.hasTag("IteratorParentSortOrder"))
            {
                cellContainer = rootView.findViewById(R.id.cell_background);
                imageView = rootView.findViewById(R.id.layout_image_background);
            }
            bindNode(cell);
        }
        rootView.setClickable(true);
        return rootView;
    }

    /**
     * A second tap inside the double-click window is logged and dropped. Otherwise the postback
     * URI from the cell is stored first, so it is set even if the user then cancels the
     * confirmation dialog.
     */
    @Override
    public void onClick(View v)
    {
        // Retrieve the node ID from the passed in bundle arguments
        final Bundle bundle = this.getArguments();
        final String id = bundle.getString("NodeID");

        if (isDoubleClick(System.currentTimeMillis()))
        {

            timber.log.Timber.d("Double tap detected on : %s", id);
        }
        else
        {
            super.onClick(v);

            AppData.setPostbackUri(cell.getTagValue("Style.Cell.PostbackUri"));

            if (confirmMessage.isEmpty())
            {
                sendClick(id);
            }
            else
            {

                AlertDialog alertDialog = new AlertDialog.Builder(this.getActivity()).create();

                alertDialog.setTitle("");
                alertDialog.setMessage(AssetReader.formatText(confirmMessage));
                // Yes sends the click and Cancel only dismisses; both labels come from the cached
                // strings.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, DataCacheHolder.getInstance().getString("TicketsDownloadedYes"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        sendClick(id);
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, DataCacheHolder.getInstance().getString("Cancel"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }

        }
    }

}
