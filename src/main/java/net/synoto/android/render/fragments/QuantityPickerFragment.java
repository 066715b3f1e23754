/*
 * Shows a minus button, a count label and a plus button for a content node and publishes the
 * chosen quantity as a basket entry. onCreateView looks up the node from the NodeID argument and
 * bindNode reads price, bounds and extra data tags, sizes and styles the widget from the node's
 * cached style, and wires both buttons to changeQuantity. Each press keeps the quantity within the
 * node's minimum and maximum and sends a local broadcast carrying a DynamicBasketEntry; one is
 * also sent on bind and on every resume, so receivers always get the current count.
 */
package net.synoto.android.render.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.synoto.android.image.DrawableFactory;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.models.DynamicBasketEntry;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.util.DisplayUtils;
import net.synoto.lothianbuses.R;

public class QuantityPickerFragment extends BaseCellFragment {
  private Button plusButton, minusButton;
  private TextView countLabel;
  private float price;
  private int maxQuantity, minQuantity;
  /**
   * Stays 0 until loadNodeData sets it to the node's minimum.
   */
  private int quantity = 0;
  private String nodeTitle;
  private String basketItemId;
  /**
   * Holds the node's Node.Data. tags keyed by the text after that prefix; it goes into every
   * broadcast entry.
   */
  private Map<String, String> dataMap = new HashMap<>();
  private LinearLayout pickerWidget;
  private LinearLayout layoutWidth;

  private void bindNode(ContentNode node) {
    // Reads the cell field, set in onCreateView before this call, rather than the parameter; a
    // missing or non-numeric price or quantity tag makes the parse calls throw.
    loadNodeData();
    minusButton = rootView.findViewById(R.id.minus_quantity_picker);
    plusButton = rootView.findViewById(R.id.plus_quantity_picker);
    countLabel = rootView.findViewById(R.id.count_quantity_picker);
    layoutWidth = rootView.findViewById(R.id.layoutWidth);
    pickerWidget = rootView.findViewById(R.id.quantity_picker_widget);
    cellContainer = rootView.findViewById(R.id.cell_background);

    // Shows minQuantity, which equals quantity at this point.
    countLabel.setText(String.valueOf(minQuantity));
    minusButton.setClickable(true);
    plusButton.setClickable(true);
    applyStyle(node);
    minusButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        changeQuantity(false);
      }
    });
    plusButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        changeQuantity(true);
      }
    });

    // Sends the starting quantity so receivers know the item before any press.
    broadcastBasket();
  }

  private void loadNodeData() {
    price = Float.parseFloat(cell.getTagValue("Node.Price"));
    maxQuantity = Integer.parseInt(cell.getTagValue("Node.MaxQuantity"));
    minQuantity = Integer.parseInt(cell.getTagValue("Node.MinQuantity"));
    quantity = minQuantity;
    nodeTitle = cell.getName();
    basketItemId = cell.getNodeId();

    for (Triplet t : cell.getTags()) {
      if (t.getSecond().contains("Node.Data.")) {
        // Keeps the part after the prefix, e.g. a tag key Node.Data.Zone gives the map key Zone.
        String dataKey = t.getSecond().split("Node.Data.")[1];
        String dataValue = t.getThird();
        dataMap.put(dataKey, dataValue);
      }
    }
  }

  private void broadcastBasket() {
    DynamicBasketEntry basketEntry =
        new DynamicBasketEntry(basketItemId, nodeTitle, price, dataMap);
    basketEntry.setQuantity(quantity);
    // Receivers must register for this action and read the entry from the dynamic_basket_update
    // extra.
    Intent broadcastIntent = new Intent("basket_update_filter");
    broadcastIntent.putExtra("dynamic_basket_update", basketEntry);
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
  }

  private void applyStyle(ContentNode node) {
    // Defaults for the count label border, drawn only when the style sets a border colour or
    // width.
    int borderWidth = 1;
    String borderColour = "#000000";
    boolean showBackground = false;

    String styleId = node.getTagValue("Style.Id");
    // Styles whose id does not contain "large" shrink to their content; large ones keep the
    // layout's own width.
    if (!styleId.contains("large")) {
      ViewGroup.LayoutParams layoutParams = layoutWidth.getLayoutParams();
      layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      layoutWidth.setLayoutParams(layoutParams);
      layoutWidth.setLayoutParams(layoutParams);
    }

    layoutWidth.setGravity(Gravity.CENTER);

    NodeStyle nodeStyle = StyleCacheHolder.getInstance().findStyle(styleId);

    if (nodeStyle != null) {
      if (nodeStyle.qtyBoxBorderColour != null) {
        borderColour = nodeStyle.qtyBoxBorderColour;
        showBackground = true;
      }

      if (nodeStyle.qtyBoxBorderWidth != null) {
        borderWidth = nodeStyle.qtyBoxBorderWidth;
        showBackground = true;
      }

      //APPLY THE STYLE
      if (nodeStyle.cellWidth != null) {
        // Worked example: cellWidth 50 on a 1080 px screen gives 540, minus 20 px padding on each
        // side gives 500; a ratio of "20 60 20" then gives minus 100, count 300 and plus 100. The
        // ratio is read as minus, count, plus.
        float screenWidth =
            DisplayUtils.getScreenWidth(getActivity()) * (nodeStyle.cellWidth / 100f);
        float containerWidth =
            screenWidth - (cellContainer.getPaddingLeft() + cellContainer.getPaddingRight());
        String[] widths = nodeStyle.pickerContainerRatio.split(" ");
        int minusWidth = (int) (containerWidth * Integer.parseInt(widths[0]) / 100);
        int plusWidth = (int) (containerWidth * Integer.parseInt(widths[2]) / 100);
        int countWidth = (int) (containerWidth * Integer.parseInt(widths[1]) / 100);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) containerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        pickerWidget.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams minusParams = minusButton.getLayoutParams();
        // Height equals width, so each button is square.
        minusButton.getLayoutParams().height = minusWidth;
        minusParams.width = minusWidth;

        ViewGroup.LayoutParams plusParams = plusButton.getLayoutParams();
        plusButton.getLayoutParams().height = plusWidth;
        plusParams.width = plusWidth;

        // The label takes up whatever rounding drops, e.g. 501 with ratio "33 34 33" gives 165,
        // 170 and 165, summing to 500, so the label gets 171.
        countLabel.getLayoutParams().width = (int) (countWidth + (containerWidth - (minusWidth + plusWidth + countWidth)));
        countLabel.getLayoutParams().height = minusButton.getLayoutParams().height;
      }

      // The border is drawn on the count label only, as a single-layer drawable with no inset.
      if (showBackground) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setStroke(borderWidth, Color.parseColor(borderColour));
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        Drawable gradients[] = new Drawable[1];
        gradients[0] = gradientDrawable;
        LayerDrawable borderDrawable = new LayerDrawable(gradients);
        borderDrawable.setLayerInset(0, 0, 0, 0, 0);
        countLabel.setBackground(borderDrawable);
      }

      if (nodeStyle.bgColour != null) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.parseColor(nodeStyle.bgColour));
        pickerWidget.setBackground(gradientDrawable);
      }

      if (nodeStyle.minusImgSrc != null) {
        int w = minusButton.getLayoutParams().width;
        int h = minusButton.getLayoutParams().height;
        // fall back to the original image size when the button has no fixed size
        if (w <= 0 || h <= 0) {
          w = h = Integer.MIN_VALUE;
        }
        com.bumptech.glide.RequestBuilder<Bitmap> request =
            com.bumptech.glide.Glide.with(AppContextHolder.getContext()).asBitmap();
        request.load(nodeStyle.minusImgSrc);
        request.into(
            new com.bumptech.glide.request.target.CustomTarget<Bitmap>(w, h) {

              @Override public void onLoadCleared(Drawable placeholder) {

              }

              @Override public void onResourceReady(Bitmap resource,
                  com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                // The bitmap arrives later on Glide's callback; because onLoadCleared does
                // nothing, the background set here stays after the request is cleared.
                minusButton.setBackground(DrawableFactory.getInstance().createDrawable(resource));
              }
            });
      }

      if (nodeStyle.plusImgSrc != null) {
        int w = plusButton.getLayoutParams().width;
        int h = plusButton.getLayoutParams().height;
        // fall back to the original image size when the button has no fixed size
        if (w <= 0 || h <= 0) {
          w = h = Integer.MIN_VALUE;
        }
        com.bumptech.glide.RequestBuilder<Bitmap> request =
            com.bumptech.glide.Glide.with(AppContextHolder.getContext()).asBitmap();
        request.load(nodeStyle.plusImgSrc);
        request.into(
            new com.bumptech.glide.request.target.CustomTarget<Bitmap>(w, h) {

              @Override public void onLoadCleared(Drawable placeholder) {

              }

              @Override public void onResourceReady(Bitmap resource,
                  com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                plusButton.setBackground(DrawableFactory.getInstance().createDrawable(resource));
              }
            });
      }

      if (nodeStyle.titleFontSize != null) {
        countLabel.setTextSize(nodeStyle.titleFontSize);
      }

      if (nodeStyle.titleFontName != null) {
        Typeface typeface = null;
        try {
          // The font is looked up in the app assets as the style's font name plus ".ttf"; if it
          // cannot be loaded the error is logged and the label keeps its current typeface.
          typeface = Typeface.createFromAsset(getActivity().getAssets(), nodeStyle.titleFontName + ".ttf");
        } catch (Exception ex) {
          timber.log.Timber.e("%s is not present in Assets", nodeStyle.titleFontName);
        }

        if (typeface != null) {
          countLabel.setTypeface(typeface, Typeface.NORMAL);
        }
      }

      if (nodeStyle.titleFontColour != null) {
        countLabel.setTextColor(Color.parseColor(nodeStyle.titleFontColour));
      }
    }
  }

  /**
   * Out-of-range presses leave the value as it is but still refresh the label and broadcast, e.g.
   * min 1, max 3, at 3 a plus press keeps 3.
   */
  private void changeQuantity(boolean addValue) {
    if (addValue) {
      if (quantity < maxQuantity) {
        quantity += 1;
      }
    } else {
      if (quantity > minQuantity) {
        quantity -= 1;
      }
    }

    countLabel.setText(String.valueOf(quantity));
    broadcastBasket();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.quantity_picker_control, container, false);

    Bundle bundle = getArguments();
    // Without arguments no node is bound and only the bare layout is returned.
    if (bundle != null) {
      String nodeId = bundle.getString("NodeID");
      cell = ModelHolder.getInstance().getNode(nodeId);

      if (cell != null) {
        bindNode(cell);
      }
    }

    return rootView;
  }

  @Override public void onResume() {
    super.onResume();
    if (cell != null) {
      // Resends the current quantity so receivers that were not listening earlier catch up.
      broadcastBasket();
    }
  }
}
