/*
 * Shows the basket's total item count as the cell subtitle and keeps it current while the fragment
 * is resumed. Each basket update arrives as a local broadcast, is put into the shared basket list
 * held by AppData, and the total is summed again. The count is also recomputed on creation and on
 * every resume, so changes made while paused, when no receiver is registered, still show.
 */
package net.synoto.android.render.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.synoto.android.locator.ModelHolder;
import net.synoto.android.models.DynamicBasketEntry;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;

/**
 * The dynamic basket cell. The page's quantity pickers broadcast a DynamicBasketEntry
 * ("basket_update_filter", extra "dynamic_basket_update"); each one replaces the basket line of
 * its item, and the cell shows how many items the basket holds.
 */
public class DynamicBasketFragment extends BaseCellFragment {

    /**
     * Created once per fragment, so the object registered in onResume is the same one removed in
     * onPause.
     */
    private final BroadcastReceiver basketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DynamicBasketEntry entry = (DynamicBasketEntry) intent.getSerializableExtra("dynamic_basket_update");
            // A broadcast without an entry extra leaves the basket and the count untouched.
            if (entry != null) {
                AppData.getBasketList().put(entry);
                showItemCount();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dynamic_basket_layout, container, false);

        cellContainer = rootView.findViewById(R.id.cell_background);
        titleView = rootView.findViewById(R.id.titleMain);
        subtitleView = rootView.findViewById(R.id.subtitle);

        Bundle bundle = getArguments();
        cell = ModelHolder.getInstance().getChildNode(bundle.getString("NodeID"), bundle.getString("ParentID"));

        if (cell != null) {
            titleView.setText(cell.getName());
            bindCell(cell);
        }
        showItemCount();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the fragment is resumed; broadcasts sent while it is paused are
        // not received here.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(basketReceiver, new IntentFilter("basket_update_filter"));
        showItemCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(basketReceiver);
    }

    private void showItemCount() {
        int count = 0;
        for (DynamicBasketEntry entry : AppData.getBasketList().getAll()) {
            // Sums quantities rather than counting lines. Lines of 2 and 3 show 5, and an empty
            // basket shows 0.
            count += entry.getQuantity();
        }
        subtitleView.setText(String.valueOf(count));
    }
}
