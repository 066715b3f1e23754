/*
 * Shows a labelled switch for a form node, restores its position, and stores the node's on or off
 * value each time the user flips it. When the node is not in the cache, nothing is bound, and the
 * switch keeps its layout default and writes nothing.
 */
package net.synoto.android.render.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import net.synoto.android.locator.ModelHolder;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;

/**
 * Node.FormControls.Toggle: a switch. It starts from the node's State (non-zero is on), and a
 * stored value for the node wins over that. The node's OnValue or OffValue is stored as the
 * form value.
 */
public class ToggleCellFragment extends BaseCellFragment {

    private Switch toggle;
    private String nodeId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.toggle_cell_layout, container, false);

        cellContainer = rootView.findViewById(R.id.cell_background);
        titleView = rootView.findViewById(R.id.titleMain);
        toggle = rootView.findViewById(R.id.toggle_switch);

        Bundle bundle = getArguments();
        nodeId = bundle.getString("NodeID");
        cell = ModelHolder.getInstance().getChildNode(nodeId, bundle.getString("ParentID"));

        if (cell != null) {
            titleView.setText(cell.getName());
            bindCell(cell);

            String stored = AppData.getStoredValue(nodeId);
            // An empty stored value means nothing was saved yet, so the node's State decides.
            // Otherwise the switch is on only when the stored value equals OnValue; any other
            // stored text shows it off.
            if (!stored.isEmpty()) {
                toggle.setChecked(stored.equals(cell.getOnValue()));
            } else {
                toggle.setChecked(cell.getState() != 0);
            }

            // The listener is attached after the initial setChecked, so restoring the position
            // does not write a value back.
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppData.storeValue(nodeId, isChecked ? cell.getOnValue() : cell.getOffValue());
                }
            });
        }

        return rootView;
    }
}
