/*
 * Shows a content node as a spinner of stored wallet items of the node's item type, headed by a
 * prompt entry and an add-new entry. onCreateView finds the node from the NodeID and ParentID
 * arguments and, when it exists, setupSpinner fills the shared options list through loadOptions,
 * binds the adapter, sets alignment from a cached style or from the node's own tags, and wires the
 * selection listener. Choosing the add-new entry sends a wallet-addition request through the
 * navigation engine and returns the spinner to the prompt. onResume refills the same list and
 * notifies the adapter, so items added meanwhile appear when the fragment comes back.
 */
package net.synoto.android.render.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.locator.WalletStoreHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.util.DisplayUtils;
import net.synoto.android.wallet.WalletItem;
import net.synoto.lothianbuses.R;

public class DropdownFragment extends BaseCellFragment {
  /**
   * Created in onCreateView from the hosting activity and used only by the selection listener to
   * send the add-new request.
   */
  private NavigationEngine actionHandler;
  /**
   * Backing list handed straight to the ArrayAdapter; loadOptions clears and refills this same
   * object, so the adapter only needs notifyDataSetChanged. Index 0 is the prompt and index 1 the
   * add-new entry.
   */
  ArrayList<String> options = new ArrayList<>();
  /**
   * Read from the HideLabel argument, defaulting to true; only when it is false does setupSpinner
   * narrow the cell and set the prompt.
   */
  boolean hideLabel;

  private void setupSpinner(final ContentNode node) {
    // Must run before the adapter is built so the spinner opens with the prompt already at
    // position 0.
    loadOptions();
    final Spinner dropdown = rootView.findViewById(R.id.spinner_dropdown_list);
    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter(getActivity(),
        R.layout.spinner_dropdown_item, R.id.spinner_list_item, options);
    dropdown.setAdapter(spinnerAdapter);
    dropdown.setVisibility(View.VISIBLE);
    bindCell(node);

    // The cached style is used only when node styles are enabled and a style exists for the node's
    // Style.Id tag; in every other case alignment comes from the node's tags.
    if (ConfigFactory.createConfig().useNodeStyles()) {
      String styleId = node.getTagValue("Style.Id");
      NodeStyle style = StyleCacheHolder.getInstance().findStyle(styleId);
      if (style != null) {
        applyTitleAlign(style, dropdown);
      } else {
        applyNodeTextAlign(dropdown);
      }
    } else {
      applyNodeTextAlign(dropdown);
    }

    dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner spinner = rootView.findViewById(R.id.spinner_dropdown_list);
        String selected = spinner.getSelectedItem().toString();
        // The match is on the displayed text, not on position 1, so the AddNew string must contain
        // this phrase for the request to fire.
        if (selected.contains("Add new")) {
          Map<String, String> op = new HashMap<>();
          op.put("InitType", "GetWalletAdditionForm");
          op.put("SecureWalletPickerItemType", node.getItemType());
          actionHandler.dispatchRequest(null, op);
          // Returning to the prompt keeps the add-new entry from staying shown, and because a
          // spinner reports only changes of selection, picking it again fires the listener again.
          dropdown.setSelection(0);
        }
      }

      @Override public void onNothingSelected(AdapterView<?> parent) {
        dropdown.setSelection(0);
      }
    });

    if (!hideLabel) {
      // Sixty percent of the screen width in pixels, e.g. a 1080 px screen gives 648.
      int allowedWidth = DisplayUtils.getScreenWidth(getActivity()) * 60 / 100;
      View layoutWidthView = rootView.findViewById(R.id.layoutWidth);
      // The layoutWidth view may sit in a FlexboxLayout or a LinearLayout; a failed cast to the
      // flexbox params drops into the LinearLayout branch.
      try {
        FlexboxLayout.LayoutParams p = ((FlexboxLayout.LayoutParams) layoutWidthView.getLayoutParams());
        p.width = allowedWidth;
      } catch (Exception ex) {
        ((LinearLayout.LayoutParams) layoutWidthView.getLayoutParams()).width = allowedWidth;
      }
      LinearLayout.LayoutParams containerParams =
          (LinearLayout.LayoutParams) rootView.findViewById(R.id.cell_background).getLayoutParams();
      // Only the left margin is cleared; top, right and bottom are kept.
      containerParams.setMargins(0, containerParams.topMargin, containerParams.rightMargin,
          containerParams.bottomMargin);
      containerParams.width = allowedWidth;
      rootView.setLayoutParams(containerParams);
      dropdown.setPrompt(DataCacheHolder.getInstance().getString("PleaseSelect"));
      dropdown.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }
  }

  /**
   * Maps left and right to START and END, each centred vertically, and center to CENTER; any other
   * value leaves -1, so the gravity is not touched.
   */
  private void applyTitleAlign(NodeStyle style, Spinner dropdown) {
    if (style.titleTextAlign != null) {
      int gravity = -1;
      if (style.titleTextAlign.equalsIgnoreCase("left")) {
        gravity = Gravity.START|Gravity.CENTER_VERTICAL;
      }
      if (style.titleTextAlign.equalsIgnoreCase("right")) {
        gravity = Gravity.END|Gravity.CENTER_VERTICAL;
      }
      if (style.titleTextAlign.equalsIgnoreCase("center")) {
        gravity = Gravity.CENTER;
      }
      if (gravity != -1) {
        dropdown.setGravity(gravity);
      }
    }
  }

  /**
   * Each tag holds its key in the second slot and its value in the third; if several TextAlign
   * tags match, the last recognised one wins, and unknown values change nothing.
   */
  private void applyNodeTextAlign(Spinner dropdown) {
    for (Triplet t : cell.getTags()) {
      if (t.getSecond().equalsIgnoreCase("Style.Cell.TextAlign")) {
        String align = t.getThird();
        if (align.equalsIgnoreCase("left")) {
          dropdown.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        }
        if (align.equalsIgnoreCase("right")) {
          dropdown.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        }
        if (align.equalsIgnoreCase("center")) {
          dropdown.setGravity(Gravity.CENTER);
        }
      }
    }
  }

  /**
   * Stored items whose JSON is empty are skipped, e.g. three wallet items with one empty give five
   * options.
   */
  private void loadOptions() {
    options.clear();
    options.add(DataCacheHolder.getInstance().getString("PleaseSelect"));
    options.add(DataCacheHolder.getInstance().getString("AddNew"));

    for (WalletItem wi : WalletStoreHolder.getInstance().getByType(cell.getItemType())) {
      if (!wi.getJson().isEmpty()) {
        options.add(wi.getName());
      }
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_main_layout, container, false);
    cellContainer = rootView.findViewById(R.id.cell_background);
    imageView = rootView.findViewById(R.id.layout_image_background);

    Bundle bundle = getArguments();
    String nodeId = bundle.getString("NodeID");
    String parentId = bundle.getString("ParentID");
    // Defaults to true when the argument is absent.
    hideLabel = bundle.getBoolean("HideLabel", true);
    actionHandler = new NavigationEngine(getActivity());
    // When no node matches, the spinner is never set up but the inflated view is still returned
    // and made clickable.
    cell = ModelHolder.getInstance().findNodeByIdAndParent(nodeId, parentId);
    if (cell != null) {
      setupSpinner(cell);
    }
    rootView.setClickable(true);
    rootView.setOnClickListener(this);
    return rootView;
  }

  @Override public void onResume() {
    super.onResume();
    if (cell != null) {
      // Runs after onCreateView as well, so on first display the list is built twice with the same
      // result.
      loadOptions();
      ((ArrayAdapter) ((Spinner) rootView.findViewById(R.id.spinner_dropdown_list)).getAdapter()).notifyDataSetChanged();
    }
  }

  @Override public void onClick(
      final View v) {
    final long now = System.currentTimeMillis();
    // A tap that isDoubleClick flags is only logged and never reaches the base click handler.
    if (isDoubleClick(now)) {
      timber.log.Timber.d("Double tap detected on : %s", v);
    } else {
      super.onClick(v);
      String nodeId = getArguments().getString("NodeID");
      ContentNode node = ModelHolder.getInstance().getNode(nodeId);
      if (node.getTreeMode().equalsIgnoreCase("Leaf") && !node.getUri()
          .contains("GenerateContextViewNodes")) {
        if (node.getType().contains("Node.Link")) {
        }
      }
    }
  }
}
