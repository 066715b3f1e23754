/*
 * Shows a form cell whose subtitle is the date stored for its node. A tap opens a date dialog that
 * starts on today and cannot go past today. The chosen date is written to preferences under the
 * node id and shown at once. The cell is styled through bindCell only when its node is found in
 * the cache.
 */
package net.synoto.android.render.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.synoto.android.locator.ModelHolder;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;

/**
 * Node.FormControls.DateTimePicker cell. The "PickerType" argument is always "DOB": a date with
 * no time, chosen in a date dialog and kept as the node's form value (yyyy-MM-dd).
 */
public class DatePickerCellFragment extends BaseCellFragment {

    private String nodeId = "";
    private String pickerType = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.date_picker_cell_layout, container, false);

        cellContainer = rootView.findViewById(R.id.cell_background);
        titleView = rootView.findViewById(R.id.titleMain);
        subtitleView = rootView.findViewById(R.id.subtitle);

        Bundle bundle = getArguments();
        nodeId = bundle.getString("NodeID");
        pickerType = bundle.getString("PickerType", "");
        // The node is looked up by its id under ParentID. When it is not found, the title and tag
        // styling are skipped, but the stored value is still shown.
        cell = ModelHolder.getInstance().getChildNode(nodeId, bundle.getString("ParentID"));

        if (cell != null) {
            titleView.setText(cell.getName());
            bindCell(cell);
        }
        // Shows the value saved earlier for this node, so a chosen date survives leaving and
        // reopening the page.
        subtitleView.setText(AppData.getPreference(nodeId));

        rootView.setClickable(true);
        rootView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // A tap within 500 ms of the last accepted one is dropped, so two quick taps open only one
        // dialog.
        if (isDoubleClick(System.currentTimeMillis())) {
            return;
        }
        super.onClick(v);

        timber.log.Timber.d("Picking %s for %s", pickerType, nodeId);
        Calendar now = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's, so they pass straight through.
                // For example, 7 March 1990 arrives as (1990, 2, 7) and is formatted as
                // 1990-03-07. Locale.US keeps the digits ASCII whatever the device locale.
                picked.set(year, month, dayOfMonth);
                String value = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(picked.getTime());
                AppData.putPreference(nodeId, value);
                subtitleView.setText(value);
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // A date of birth cannot lie in the future.
        dialog.getDatePicker().setMaxDate(now.getTimeInMillis());
        dialog.show();
    }
}
