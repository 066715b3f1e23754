/*
 * Shows a content node's name as a text label, with the node chosen by the NodeID argument.
 * bindLabel picks a plain or an auto-resizing text view, depending on whether the
 * Style.Cell.FontSize tag is FitWidth. It sets the formatted name, then styles the view from a
 * cached node style or the node's tags. In form-control mode (HideLabel false), it then applies a
 * width share, bold type and end alignment, which override whatever the styles set because they
 * run afterwards.
 */
package net.synoto.android.render.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.render.AutoResizeTextView;
import net.synoto.android.util.AssetReader;
import net.synoto.android.util.DisplayUtils;
import net.synoto.lothianbuses.R;

public class LabelCell extends BaseCellFragment
{
	/**
	 * Either the plain or the auto-resizing view, chosen in bindLabel; every style method writes
	 * to whichever one was picked.
	 */
	private TextView labelView;
	private boolean hideLabel;

	/**
	 * Each style field is applied only when non-null, so an empty style leaves the defaults set in
	 * bindLabel. Markdown runs last so it formats the text already set on the view.
	 */
	private void applyStyle(NodeStyle style) {

		if (style.titleFontColour != null) {
			labelView.setTextColor(Color.parseColor(style.titleFontColour));
		}
		if (style.titleFontName != null) {
			try {
				Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), style.titleFontName + ".ttf");
				if (typeface != null)
					labelView.setTypeface(typeface, Typeface.NORMAL);
			}
			catch (Exception e) {
				timber.log.Timber.e("Cannot find font asset");
			}
		}
		if (style.titleFontSize != null) {
			labelView.setTextSize(style.titleFontSize);
		}
		if (style.titleTextAlign != null) {
			if (style.titleTextAlign.equalsIgnoreCase("left")) {
				labelView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			} else if (style.titleTextAlign.equalsIgnoreCase("right")) {
				labelView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			} else if (style.titleTextAlign.equalsIgnoreCase("center")) {
				labelView.setGravity(Gravity.CENTER);
			}
		}

		if (style.textFormatMarkdown != null && style.textFormatMarkdown) {
			AssetReader.applyMarkdown(labelView, labelView.getText().toString());
		}
	}


	/**
	 * Tags are applied in list order, so when two tags set the same property the later one wins,
	 * and Markdown acts on the text as it stands when its tag is reached.
	 */
	private void applyCellStyles() {
		for (Triplet tag : cell.getTags()) {
			if (tag.getSecond().equalsIgnoreCase("Style.Cell.TextAlign")) {
				String align = tag.getThird();
				if (align.equalsIgnoreCase("left")) { labelView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); }
				if (align.equalsIgnoreCase("right")) { labelView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); }
				if (align.equalsIgnoreCase("center")) { labelView.setGravity(Gravity.CENTER); }
			}
			else if (tag.getSecond().equalsIgnoreCase("Style.Cell.ForegroundColor")) {
				labelView.setTextColor(Color.parseColor(tag.getThird()));
			}
			else if (tag.getSecond().equalsIgnoreCase("Style.Cell.FontSize")) {
				// Named sizes are fixed dip values (small 14, medium 18, large 22); other values
				// go through parseFontSize and setTextSize(float), which takes scaled pixels.
				if (tag.getThird().equalsIgnoreCase("small")) {
					labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				} else if (tag.getThird().equalsIgnoreCase("medium")) {
					labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				} else if (tag.getThird().equalsIgnoreCase("large")) {
					labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
				} else {
					// FitWidth is skipped here because bindLabel has already switched to the
					// auto-resizing view for it.
					if (!tag.getThird().equalsIgnoreCase("FitWidth")) {
						float textSize = AssetReader.parseFontSize(tag.getThird());

						labelView.setTextSize(textSize);
					}
				}
			} else if (tag.getSecond().equalsIgnoreCase("Style.Cell.TextFormatting")) {
				String expr = tag.getThird();
				if (expr.equalsIgnoreCase("Markdown")) {
					AssetReader.applyMarkdown(labelView, labelView.getText().toString());
				}
			} 

			else if (tag.getSecond().equalsIgnoreCase("Style.Cell.FontName")) {
				try {
					// The font name is read with getTagValue rather than from this tag's own
					// value, and .ttf is appended to form the asset path.
					Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), cell.getTagValue("Style.Cell.FontName") + ".ttf");
					if (typeface != null && labelView != null)
						labelView.setTypeface(typeface, Typeface.NORMAL);
				}
				catch (Exception e) {
					timber.log.Timber.e("Cannot find font asset");
				}
			} else if(tag.getSecond().equalsIgnoreCase("Style.Accessibility.Label")) {
				labelView.setContentDescription( tag.getThird() );
			}
		}


	}

	void bindLabel(ContentNode cell) {

		boolean fitMode = false;
		// hasTag is checked first so getTagValue is read only when the tag exists.
		if (cell.hasTag("Style.Cell.FontSize"))
			fitMode = cell.getTagValue("Style.Cell.FontSize").equalsIgnoreCase("FitWidth"); 

		if (fitMode)
			labelView = (AutoResizeTextView)rootView.findViewById(R.id.txtBrowserLabelAR);
		else
			labelView = rootView.findViewById(R.id.txtBrowserLabel);


		// The default start alignment is set before styling so the style methods can override it.
		labelView.setVisibility(View.VISIBLE);
		labelView.setText(AssetReader.formatText(cell.getName()));
		labelView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

		bindCell(cell);

		//Style Handling
		if(ConfigFactory.createConfig().useNodeStyles()) {

			String styleUID = cell.getTagValue("Style.Id");
			NodeStyle style = StyleCacheHolder.getInstance().findStyle(styleUID);
			if(style != null) {
				applyStyle(style);
			} else {
				applyCellStyles();
			}
		} else {
			applyCellStyles();
		}


		if (!hideLabel) { //detail binding for FormControl
			// Form-control labels take 40% of the screen width and group nodes the full width; on
			// a 1080 px screen that is 432 px or 1080 px.
			int percentWidth = 40;
			if (cell.getType().equalsIgnoreCase("Node.Group")) {
				percentWidth = 100;
			}
			int width = DisplayUtils.getScreenWidth(getActivity());

			// Flexbox params when the parent is a FlexboxLayout; otherwise the cast throws and the
			// width is set through LinearLayout params instead.
			try {
				FlexboxLayout.LayoutParams params = (FlexboxLayout.LayoutParams) rootView.findViewById(R.id.layoutWidth).getLayoutParams();
				params.width = width * percentWidth / 100;
			}
			catch (Exception e) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootView.findViewById(R.id.layoutWidth).getLayoutParams();
				params.width = width * percentWidth / 100;
			}

			// A null typeface with BOLD replaces any font set by the styles with the default bold
			// face.
			labelView.setTypeface(null, Typeface.BOLD);
			labelView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootView.findViewById(R.id.cell_background).getLayoutParams();
			// Only the right margin is zeroed; the others keep their layout values.
			params.setMargins(params.leftMargin, params.topMargin, 0, params.bottomMargin);

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.label_layout, container, false);
		cellContainer = rootView.findViewById(R.id.cell_background);

		imageView = rootView.findViewById(R.id.layout_image_background);


		Bundle extras = getArguments();

		String cellid = extras.getString("NodeID");
		// HideLabel defaults to true, so form-control layout happens only when it is passed as
		// false.
		hideLabel = extras.getBoolean("HideLabel", true);


		ContentNode cell = ModelHolder.getInstance().findNode(cellid);

		this.cell = cell;
		if(cell != null) {
			bindLabel(cell);
		}

		// Unlike the input cells, the label takes no clicks and has no click listener.
		rootView.setClickable(false);


		return  rootView;
	}

}
