/*
 * Renders one content node as a spinner whose entries are the node's children, with the node
 * chosen by the NodeID fragment argument. onCreateView finds the node and hands it to
 * bindDropdown. bindDropdown fills the adapter, styles the spinner from a cached node style or the
 * node's own tags, and hooks selection. Each selection maps the chosen label back to a child's
 * value and passes it to AppData.putPreference under the node's id. When HideLabel is false, the
 * cell is laid out as a form control at 60% of the screen width.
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

import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.DisplayUtils;
import net.synoto.lothianbuses.R;

public class DropdownCell extends BaseCellFragment {

    /**
     * Node id from the NodeID argument; bindDropdown fetches the spinner's children by this id
     * rather than from its parameter.
     */
    String nodeId = "";

    boolean hideLabel;

    /**
     * Parallel to labels: the label at index i is the name of the choice at index i, and
     * findChoiceValue scans this list to turn a label back into a value.
     */
    ArrayList<ContentNode> choices = new ArrayList<>();
    private ArrayList<String> labels = new ArrayList<>();
    private Spinner dropdown = null;


    private void applyStyle(NodeStyle style) {

        if (style.titleTextAlign != null) {
            if (style.titleTextAlign.equalsIgnoreCase("left")) {
                dropdown.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            } else if (style.titleTextAlign.equalsIgnoreCase("right")) {
                dropdown.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            } else if (style.titleTextAlign.equalsIgnoreCase("center")) {
                dropdown.setGravity(Gravity.CENTER);
            } else return;
        }
    }


    /**
     * Used when no cached style applies. It sets absolute LEFT and RIGHT, which, unlike START and
     * END, do not mirror in right-to-left layouts. Tags are read in list order, so a later
     * alignment tag overrides an earlier one.
     */
    private void applyCellStyles() {
        for(Triplet tag : cell.getTags()) {
            if (tag.getSecond().equalsIgnoreCase("Style.Cell.TextAlign")) {
                String align = tag.getThird();
                if (align.equalsIgnoreCase("left")) dropdown.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                if (align.equalsIgnoreCase("right")) dropdown.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                if (align.equalsIgnoreCase("center")) dropdown.setGravity(Gravity.CENTER);
            }
        }
    }


    private void bindDropdown(final ContentNode cellArg) {
        // The children come from the nodeId field, not from cellArg. Labels are appended in child
        // order, so a spinner position matches a choice index.
        choices = ModelHolder.getInstance().getChildren(nodeId);
        labels.clear();
        for(ContentNode node : choices) {
            labels.add(node.getName());
        }


        dropdown = rootView.findViewById(R.id.spinner_dropdown_list);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(),R.layout.spinner_dropdown_item,R.id.spinner_list_item, labels);
        dropdown.setAdapter(adapter);
        dropdown.setVisibility(View.VISIBLE);


        bindCell(cellArg);

        //Style Handling
        if(ConfigFactory.createConfig().useNodeStyles()) {

            String styleUID = cellArg.getTagValue("Style.Id");
            NodeStyle style = StyleCacheHolder.getInstance().findStyle(styleUID);
            if(style != null) {
                applyStyle(style);
            } else {
                applyCellStyles();
            }
        } else {
            applyCellStyles();
        }


        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The value comes from matching the selected label's text, not its position, so it
                // follows findChoiceValue's first-match rule.
                String value =   findChoiceValue( ((Spinner)rootView.findViewById(R.id.spinner_dropdown_list)).getSelectedItem().toString());
                AppData.putPreference(cellArg.getNodeId(), value);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Widths use integer arithmetic with the multiply first: a 1080 px screen gives
        // 1080*60/100 = 648, where dividing first would give 600.
        if (!hideLabel) { //detail binding for FormControl
            int width = DisplayUtils.getScreenWidth(getActivity());

            // The layoutWidth params are Flexbox params when its parent is a FlexboxLayout;
            // otherwise the cast throws and the catch sets the same width through LinearLayout
            // params.
            try {
                FlexboxLayout.LayoutParams p = (FlexboxLayout.LayoutParams) rootView.findViewById(R.id.layoutWidth).getLayoutParams();
                p.width = width *60/100;
            }
            catch (Exception e) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) rootView.findViewById(R.id.layoutWidth).getLayoutParams();
                p.width = width *60/100;
            }

            // The background's left margin is zeroed and its other margins kept, and this same
            // params object, now 60% wide, is then set on rootView.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootView.findViewById(R.id.cell_background).getLayoutParams();
            params.setMargins(0, params.topMargin,  params.rightMargin, params.bottomMargin);
            params.width = width*60/100;
            rootView.setLayoutParams(params);
        }

    }

    /**
     * Linear scan with case-insensitive name matching. The first match wins, so names differing
     * only in case resolve to the earlier child, and an unknown label gives an empty string.
     */
    private String findChoiceValue(String label) {
        for (ContentNode choice : choices) { 
            if (choice.getName().equalsIgnoreCase(label)) {
                return choice.getValue();
            }
        }
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_main_layout, container, false);
        cellContainer = rootView.findViewById(R.id.cell_background);

        imageView = rootView.findViewById(R.id.layout_image_background);

        Bundle extras = getArguments();

        // HideLabel defaults to true, so the form-control layout runs only when the caller passes
        // false.
        this.nodeId = extras.getString("NodeID");
        hideLabel = extras.getBoolean("HideLabel", true);

        ContentNode cell = ModelHolder.getInstance().findNode(nodeId);
        this.cell = cell;
        // With no node for the id, nothing is bound and the inflated layout is returned as it is.
        if(cell != null) {
            bindDropdown(cell);
        }


        rootView.setClickable(true);
        rootView.setOnClickListener(this);



        return  rootView;
    }
}
