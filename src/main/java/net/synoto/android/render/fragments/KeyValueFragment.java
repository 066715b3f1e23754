/*
 * Renders one content node as a key/value pair: the node's name as the key, and its value either
 * as a formatted local date and time or as text. onCreateView loads the node named by the "NodeID"
 * argument from ModelHolder and passes it to bindNode. bindNode sets both texts and runs the base
 * class binding. It then styles both views, using a cached NodeStyle when node styles are enabled
 * and one is found, and otherwise using the node's own Style.* tags. When the label is not hidden,
 * bindNode also sizes the cell to 55% of the screen width. keyView and valueView must be found
 * before bindNode runs, because every styling step writes to both.
 */
package net.synoto.android.render.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.flexbox.FlexboxLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.util.AssetReader;
import net.synoto.android.util.DateUtils;
import net.synoto.android.util.DisplayUtils;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.lothianbuses.R;

public class KeyValueFragment extends BaseCellFragment {

    // all fragments must have a default empty constructor so can be restored by system
    private TextView keyView, valueView;
    /**
     * Read from the "HideLabel" argument, which defaults to true; only false makes bindNode adjust
     * widths and margins.
     */
    private boolean hideLabel;

    /**
     * Copies the style's title colour, font and size onto both the key and value views; each null
     * style field leaves that attribute as inflated.
     */
    private void applyStyle(NodeStyle style) {

        String textColour = style.titleFontColour;


        if (textColour != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException on text it cannot parse.
            keyView.setTextColor(Color.parseColor(style.titleFontColour));
            valueView.setTextColor(Color.parseColor(style.titleFontColour));
        }

        if (style.titleFontName != null) {
            // The font is loaded from the app assets by appending ".ttf" to the style's font name;
            // for example "Body" loads "Body.ttf".
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), style.titleFontName + ".ttf");
            if (font != null) {
                keyView.setTypeface(font,0);
                valueView.setTypeface(font,0);

            }
        }

        if (style.titleFontSize != null) {
            // The one-argument setTextSize reads the value as scaled pixels.
            keyView.setTextSize(style.titleFontSize);
            valueView.setTextSize(style.titleFontSize);
        }

    }

    /**
     * Goes through every tag of the cell, matching the tag key in getSecond case-insensitively and
     * taking its value from getThird. Tags are applied in list order, so a later duplicate
     * overrides an earlier one.
     */
    private void applyCellAttributes() {
        List<Triplet> tags = this.cell.getTags();
        for (Triplet triplet : tags) {
            if (triplet.getSecond().equalsIgnoreCase("Style.Cell.ForegroundColor")) {

                keyView.setTextColor(Color.parseColor(triplet.getThird()));
                valueView.setTextColor(Color.parseColor(triplet.getThird()));
            }

            if (triplet.getSecond().equalsIgnoreCase("Style.Cell.FontName")) {

                Typeface keyFont = null;
                // The font name is read again through getTagValue for the key rather than from
                // this triplet's value.
                String fontName = this.cell.getTagValue("Style.Cell.FontName");
                keyFont = Typeface.createFromAsset(getActivity().getAssets(), fontName + ".ttf");
                if (keyFont != null) {
                    keyView.setTypeface(keyFont,0);
                    valueView.setTypeface(keyFont,0);
                }
            }

            if (triplet.getSecond().equalsIgnoreCase("Style.Cell.FontSize")) {

                // A "FitWidth" size gives both views 25 dip. Any other value changes the size only
                // for cells of the label form-control type, which get 8 dip; other cells keep
                // their inflated size.
                if (triplet.getThird().equalsIgnoreCase("FitWidth")) {
                    keyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                    timber.log.Timber.e("Random DP setting FIX IT!");
                } else if (this.cell.getType().equalsIgnoreCase("Node.FormControls.Label")) {
                    int fontSize = 8;
                    keyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                    valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                    timber.log.Timber.e("Random DP setting FIX IT!");
                }
            }

            // Accessibility text is set per view, so the key and the value can be read out with
            // different descriptions.
            if (triplet.getSecond().equalsIgnoreCase("Style.Accessibility.KeyLabel")) {
                keyView.setContentDescription(triplet.getThird());
            }

            if (triplet.getSecond().equalsIgnoreCase("Style.Accessibility.ValueLabel")) {
                valueView.setContentDescription(triplet.getThird());
            }
        }

    }

    /**
     * Fills the two texts, runs the base class binding, applies styling and then, unless the label
     * is hidden, the width and margin changes.
     */
    private void bindNode(ContentNode node) {
        String value = node.getValue();

        String valueText = null;
        // A null result from parseDate means the value is not a date, and the value is then shown
        // as formatted text.
        Date date = DateUtils.parseDate(value);

        if (date != null) {

            date = DateUtils.toLocalTime(date);

            SimpleDateFormat normalFormat;
            // The result reads as short weekday, day, short month and four-digit year, then the
            // cached "At" word and the 24-hour time, in the default locale.
            normalFormat = new SimpleDateFormat("EEE d MMM yyyy");

            SimpleDateFormat exactTimeFormat = new SimpleDateFormat("HH:mm");

            String dateString = normalFormat.format(date);
            String timeString = exactTimeFormat.format(date);
            valueText = dateString + " " + DataCacheHolder.getInstance().getString("At") +" " + timeString;
        } else {
            valueText = AssetReader.formatText(value);
        }

        valueView.setText(valueText);
        keyView.setText(AssetReader.formatText(node.getName()));
        // The base class binding runs after the texts are set and before styling, so the styling
        // below is applied after anything it changes.
        this.bindCell(node);

        net.synoto.android.AppConfig config = ConfigFactory.createConfig();

        // Precedence: a cached style found by the node's "Style.Id" tag is used only when node
        // styles are enabled; in every other case the node's own tags are used.
        if (config.useNodeStyles()) {
            String styleId = node.getTagValue("Style.Id");
            NodeStyle style = StyleCacheHolder.getInstance().findStyle(styleId);
            if (style != null) {
                applyStyle(style);
            } else {
                applyCellAttributes();
            }
        } else {
            applyCellAttributes();
        }

        if(!hideLabel) {
            // The width is computed in integer pixels with the multiply done first; for example a
            // 1080 px screen gives 1080 * 55 / 100 = 594.
            int screenWidth = DisplayUtils.getScreenWidth(getActivity());
            int widthPercentage = 55;

            try {
                // The container's layout params are cast to the flexbox type; if the parent layout
                // hands out other params, the cast throws and the catch below retries the cast as
                // linear-layout params.
                FlexboxLayout.LayoutParams layoutWidth = (FlexboxLayout.LayoutParams)rootView.findViewById(R.id.layoutWidth).getLayoutParams();
                layoutWidth.width = ( screenWidth * widthPercentage) / 100;
            }
            catch(Exception ex) {
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) rootView.findViewById(R.id.layoutWidth).getLayoutParams();
                params1.width = (screenWidth * widthPercentage) / 100;
            }

            // Layout margins
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootView.findViewById(R.id.cell_background).getLayoutParams();
            // The left margin grows by 10 px over the inflated value. The same params object, with
            // the 55% width, is then also set on the root view.
            params.setMargins(params.leftMargin + 10, params.topMargin, params.rightMargin, params.bottomMargin);
            params.width = (screenWidth * widthPercentage) / 100;
            rootView.setLayoutParams(params);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.datadictionary_keyvalue, container, false);

        keyView = rootView.findViewById(R.id.textKey);
        valueView = rootView.findViewById(R.id.textValue);
        this.cellContainer = rootView.findViewById(R.id.cell_background);
        this.imageView = rootView.findViewById(R.id.layout_image_background);

        Bundle args = this.getArguments();
        String cellNodeId = args.getString("NodeID");
        // When "HideLabel" is absent, the default true skips the width and margin step in
        // bindNode.
        hideLabel = args.getBoolean("HideLabel",true);
        // An unknown id gives null, and then the views keep their inflated text and style.
        this.cell = ModelHolder.getInstance().getNode(cellNodeId);

        if (this.cell != null) {
            this.bindNode(this.cell);
        }

        // The cell shows data only, so taps on the root view are switched off.
        this.rootView.setClickable(false);

        return this.rootView;
    }
}
