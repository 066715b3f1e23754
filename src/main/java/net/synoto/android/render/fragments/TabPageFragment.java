/*
 * Builds one tab page by adding a child fragment for each child of the node named in the
 * arguments. onCreateView gives the page's flexbox container a fixed id for positions 0 to 2, then
 * loadNodes opens one transaction on the activity's fragment manager, lets addNodeFragment pick a
 * fragment class for each node type and add it to that container, and commits once at the end.
 * Nodes of any other type get no fragment.
 */
package net.synoto.android.render.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;

import net.synoto.android.locator.ModelHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.lothianbuses.R;

public class TabPageFragment extends BaseCellFragment {
  ArrayList<ContentNode> nodes = new ArrayList<>();
  /**
   * Shared between loadNodes and addNodeFragment; it has to be begun before any node is added and
   * is committed once after the loop.
   */
  androidx.fragment.app.FragmentTransaction transaction;
  int containerId;

  private void addNodeFragment(ContentNode node) {
    Fragment fragment = null;

    Bundle args = new Bundle();
    args.putString("NodeID", node.getNodeId());
    args.putString("ParentID", node.getParentId());

    // Plain and link nodes become quantity pickers when their Node.Type tag is QuantityPicker, and
    // ordinary cells otherwise.
    if (node.getType().equalsIgnoreCase("Node") || node.getType().equalsIgnoreCase("Node.Link")) {
      if(node.getTagValue("Node.Type").equalsIgnoreCase("QuantityPicker")){
        fragment = new QuantityPickerFragment();
      }else {
        fragment = new NodeCellFragment();
      }
    }else if (node.getType().equalsIgnoreCase("Node.Media.Image")) {
      fragment = new MediaImageFragment();
    }else if(node.getType().equalsIgnoreCase("Node.FormControls.Label")){
      fragment = new LabelCell();
    }else if(node.getType().equalsIgnoreCase("Node.FormControls.Button")) {
      // Buttons tagged Style.Cell.HideNativeWidgets are drawn as ordinary cells rather than native
      // form controls.
      if (node.hasTags() && node.hasTag("Style.Cell.HideNativeWidgets")) {
        fragment = new NodeCellFragment();
      } else {
        fragment = new FormControlFragment();
      }
    }

    if (fragment != null) {
      fragment.setArguments(args);
      // Every child gets the same NodeID and ParentID arguments and goes into the container id
      // chosen in onCreateView.
      transaction.add(containerId, fragment);
    }
  }

  private void loadNodes(String parentId) {
    nodes = ModelHolder.getInstance().getChildNodes(parentId);
    transaction = getActivity().getSupportFragmentManager().beginTransaction();
    for (ContentNode node : nodes) {
      addNodeFragment(node);
    }
    transaction.commit();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.tab_page_layout, container, false);

    Bundle bundle = getArguments();
    String contentNodeId = bundle.getString("NodeID");
    int position = bundle.getInt("Position");
    ViewGroup pageContainer = (FlexboxLayout) rootView.findViewById(R.id.tabPage_container);

    int id;
    // Each of the first three positions gets its own container id so the fragments added below
    // target this page's view rather than another page's view with the same id; later positions
    // keep the layout's id.
    if (position == 0) {
      id = R.id.layout_tab_page_0;
      pageContainer.setId(id);
    } else if (position == 1) {
      id = R.id.layout_tab_page_1;
      pageContainer.setId(id);
    } else if (position == 2) {
      id = R.id.layout_tab_page_2;
      pageContainer.setId(id);
    } else {
      id = pageContainer.getId();
    }

    containerId = id;
    loadNodes(contentNodeId);

    return rootView;
  }
}
