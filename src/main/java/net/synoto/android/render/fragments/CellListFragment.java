package net.synoto.android.render.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import net.synoto.android.model.ContentNode;
import net.synoto.lothianbuses.R;

/**
 * Lists the nodes one Node.Iterator produced. The arguments are "NodeID", the iterator's short id
 * ("active", "available" or "expired"), which picks the container, and "NodeArray", the nodes.
 * Each node becomes a cell of its own; the nodes are already in the cache.
 */
public class CellListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cell_list_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // A missing NodeID becomes "", which falls through to the expired container.
        String iteratorId = args.getString("NodeID", "");
        // Unchecked cast: "NodeArray" must hold a serialized ArrayList of ContentNode.
        ArrayList<ContentNode> nodes = (ArrayList<ContentNode>) args.getSerializable("NodeArray");

        int containerId;
        // Ids compare case-insensitively. Any other id, including an empty one, uses the expired
        // container.
        if (iteratorId.equalsIgnoreCase("active")) {
            containerId = R.id.layout_iter_active;
        } else if (iteratorId.equalsIgnoreCase("available")) {
            containerId = R.id.layout_iter_available;
        } else {
            containerId = R.id.layout_iter_expired;
        }

        // Only the restored children are kept when the framework recreates this fragment.
        if (savedInstanceState != null || nodes == null) {
            return;
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        for (ContentNode node : nodes) {
            Bundle nodeBundle = new Bundle();
            // The cell looks its node up in the cache by NodeID and ParentID.
            nodeBundle.putString("NodeID", node.getNodeId());
            nodeBundle.putString("ParentID", node.getParentId());

            Fragment fragment;
            // Image and label nodes get their own cells. Every other type falls back to
            // NodeCellFragment.
            if (node.getType().equalsIgnoreCase("Node.Media.Image")) {
                fragment = new MediaImageFragment();
            } else if (node.getType().equalsIgnoreCase("Node.FormControls.Label")) {
                fragment = new LabelCell();
            } else {
                fragment = new NodeCellFragment();
            }
            fragment.setArguments(nodeBundle);
            // Cells are added in list order, so they appear in node order.
            ft.add(containerId, fragment);
        }
        // One commit adds all the cells together.
        ft.commit();
    }
}
