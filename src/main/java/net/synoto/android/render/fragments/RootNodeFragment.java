/*
 * Sets up the host activity's toolbar for a root node, picked by the "NodeID" argument, instead of
 * inflating a layout of its own. onCreateView loads the node from ModelHolder and returns null if
 * it is missing. Otherwise it makes the toolbar visible, goes through the node's style tags, and
 * for the subscriber type or two named layouts sets a title on black. It declares an options menu
 * but reports no selection as handled.
 */
package net.synoto.android.render.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import net.synoto.android.locator.ModelHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.util.TicketUtils;
import net.synoto.lothianbuses.R;

public class RootNodeFragment extends BaseCellFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For flagging up that Fragment has got an Options Menu
        this.setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Returning false passes every selected menu item on to the activity or to other
        // fragments.
        return false;
    }

    /*
        Create the Fragment View for the specified Node ID
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Bundle args = this.getArguments();
        // An empty default list lets untagged nodes skip the tag loop.
        List<Triplet> tags = new ArrayList();

        /*
            Retrieve the Node ID from the Bundle and retrieve the pertaining Node object from Data Structure
         */
        String nodeId = args.getString("NodeID");
        Log.d("Root Node ID", nodeId);
        ContentNode node = ModelHolder.getInstance().getNode(nodeId);

        // A missing node returns no view and leaves the toolbar unchanged.
        if (node == null) {
            return null;
        }

        if (node.hasTags()) {
            tags = node.getTags();
        }

        View rootView = this.getView();

        // The toolbar belongs to the activity, not to this fragment, so the changes below outlast
        // this fragment's view.
        Toolbar myToolbar = this.getActivity().findViewById(R.id.toolbar);
        myToolbar.setVisibility(View.VISIBLE);

        timber.log.Timber.d("Building Fragment For: %s", node.getName());

        // Both checks guard the loop, covering a getTags result that is null or empty.
        if (tags != null) {
            if (tags.size() != 0) {
                for (Triplet tag : tags) {

                    if (tag.getSecond().equalsIgnoreCase("Style.Cell.BackgroundColor")) {
                        // Any background-colour tag turns the toolbar black whatever colour the
                        // tag names.
                        myToolbar.setBackgroundColor(Color.BLACK);
                    }

                    ImageView icon = null;
                    if (tag.getSecond().equalsIgnoreCase("Style.Icon")) {
                        String iconURI = tag.getThird();
                        // Each "Style.Icon" tag gets a new ImageView, and Glide loads the tag's
                        // URI into it asynchronously.
                        icon = new ImageView(this.getContext());
                        com.bumptech.glide.Glide
                                .with(this.getActivity())
                                .load(iconURI)
                                .into(icon);
                    }

                    if (tag.getSecond().equalsIgnoreCase("Style.Icon.W")) {
                        // The width and height tag values are parsed with Integer.valueOf, so a
                        // non-numeric value throws NumberFormatException here.
                        TicketUtils.dpToPx(Integer.valueOf(tag.getThird()));
                    }

                    if (tag.getSecond().equalsIgnoreCase("Style.Icon.H")) {
                        TicketUtils.dpToPx(Integer.valueOf(tag.getThird()));
                    }

                }
            }
        }

        // Custom Layouts and Subscribers get a white title on black
        if (node.getType().equalsIgnoreCase("Node.Internal.Subscribers.Subscriber") || (node.getName().equalsIgnoreCase("Five List Layout") || node.getName().equalsIgnoreCase("A simple form"))) {
            // This runs after the tag loop, so it overrides any background set there. Type and
            // name are both compared ignoring case.
            myToolbar.setTitleTextColor(Color.WHITE);
            myToolbar.setBackgroundColor(Color.BLACK);
            myToolbar.setTitle(node.getName());
        }

        // Returns whatever view the fragment holds at this point.
        return rootView;
    }
}
