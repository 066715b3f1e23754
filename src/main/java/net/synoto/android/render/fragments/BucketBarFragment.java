/*
 * Shows a basket bar for one bucket, picked by the "BucketID" argument, with its item count, its
 * total in pounds and a complete button. onCreateView inflates the layout, fills the views from
 * the fields (still zero on first create) and reads the id. onResume then calls refreshBasket,
 * which finds the bucket in AppData and refreshes the fields, the texts and the button background.
 * The fields bucket, itemCount and basketTotal are shared between refreshBasket and onClick. A tap
 * on the button is dropped if it is a double tap. Otherwise it sends a "SubmitBucket" request for
 * the matched bucket, but only when that bucket has children.
 */
package net.synoto.android.render.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.model.NodeTree;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;

public class BucketBarFragment extends BaseCellFragment {

    /**
     * Holds the bucket matched by the last refreshBasket, or null when no bucket matched; onClick
     * submits only when this is non-null.
     */
    NodeTree bucket = null;

    /**
     * Child count of the matched bucket; it is reset to 0 at the start of each refresh.
     */
    int itemCount = 0;
    /**
     * Total value of the matched bucket; it picks the button background and is shown with two
     * decimals.
     */
    float basketTotal = 0;
    /**
     * Each bar keeps the bucket id of its own arguments.
     */
    String bucketId;
    /**
     * Created in onCreateView and used only by onClick to dispatch the submit request.
     */
    private NavigationEngine navigator;

    /**
     * Fills the views from the current field values, so a fresh view first shows "0 item(s)" and
     * "£0.00" until onResume runs refreshBasket.
     */
    private void setupViews() {

        TextView
            bucketName = rootView.findViewById(R.id.bucketName),
            bucketCount = rootView.findViewById(R.id.bucketCount),
            bucketTotal = rootView.findViewById(R.id.bucketTotal);

        Button btnBucketComplete = rootView.findViewById(R.id.btnBucketComplete);
        // The button label comes from the cached string table under the key "Complete", not from a
        // layout resource.
        btnBucketComplete.setText(DataCacheHolder.getInstance().getString("Complete"));

        btnBucketComplete.setClickable(true);
        btnBucketComplete.setOnClickListener(this);

        bucketName.setText("Your basket");
        bucketCount.setText(String.format("%d item(s)", this.itemCount));
        // The total is rounded to two decimals before the pound sign is prefixed; for example 3.5
        // becomes "£3.50" and 12.345f becomes "£12.35" or "£12.34", depending on the float's
        // stored value.
        bucketTotal.setText("£" + String.format("%.2f", this.basketTotal));

        btnBucketComplete.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bucket_bar_widget, container, false);

        // setupViews does not need bucketId, so it can run before the arguments are read.
        this.setupViews();

        Bundle args = this.getArguments();
        // refreshBasket matches against this id, so it must be set before onResume runs; a bundle
        // without "BucketID" leaves it null, and then no bucket matches.
        bucketId = args.getString("BucketID");
        args.getString("BucketName");
        navigator = new NavigationEngine(getActivity());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bar is rebuilt on every resume, so changes made to the basket elsewhere show when
        // the screen comes back.
        this.refreshBasket();

    }

    /**
     * Looks up this bar's bucket by id, copies its total and child count into the fields, and
     * rewrites the three texts and the button background.
     */
    public void refreshBasket() {

        TextView bucketName = rootView.findViewById(R.id.bucketName);
        TextView bucketCount = rootView.findViewById(R.id.bucketCount);
        TextView bucketTotal = rootView.findViewById(R.id.bucketTotal);
        Button btnBucketComplete = rootView.findViewById(R.id.btnBucketComplete);

        // Totals are reset first so an id not found among the buckets shows zero items and £0.00.
        this.bucket = null;

        itemCount = 0;
        basketTotal = 0;

        List<NodeTree> buckets = AppData.getBuckets();
        // The first bucket whose id matches, ignoring case, wins because of the break; for example
        // "b12" matches "B12".
        for (NodeTree tmpBucket :  buckets) {
            if (tmpBucket.getId().equalsIgnoreCase(bucketId)) {
                this.bucket = tmpBucket;
                basketTotal = bucket.getTotalValue();
                itemCount = this.bucket.getChildCount();
                break;
            }
        }

        // The enabled look depends only on a positive total, while onClick checks the child count;
        // so a basket with items but a zero total shows the disabled look.
        if (basketTotal > 0) {
            btnBucketComplete.setBackground(this.getResources().getDrawable(R.drawable.bucket_complete_button_enabled));
        } else {
            btnBucketComplete.setBackground(this.getResources().getDrawable(R.drawable.bucket_complete_button_disabled));
        }

        bucketName.setText("Your basket");
        bucketCount.setText(String.format("%d item(s)", this.itemCount));
        bucketTotal.setText("£" + String.format("%.2f", this.basketTotal));

    }

    public void onClick(View view) {

        long clickTs = System.currentTimeMillis();

        // isDoubleClick from the base class judges the tap by its timestamp; a repeat tap returns
        // here before super.onClick runs.
        if (this.isDoubleClick(clickTs)) {
            timber.log.Timber.d("Double tap detected on : %s", view);
            return;
        }

        super.onClick(view);

        // An unmatched bucket or an empty one makes the tap a no-op, apart from the base class
        // handling.
        if (this.bucket != null && this.bucket.getChildCount() > 0) {
            Map<String, String> dict = new HashMap<String, String>();
            dict.put("InitType", "SubmitBucket");
            dict.put("BucketID", this.bucket.getId());

            // The request carries only the init type and the bucket id; the first argument is
            // passed as null.
            navigator.dispatchRequest(null, dict);
        }

    }
}
