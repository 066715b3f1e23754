package net.synoto.android.render.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.AssetReader;
import net.synoto.lothianbuses.R;

/**
 * Shows one purchasable node with a quantity selector and adds it to its bucket on tap.
 */
public class PurchasableCellFragment extends BaseCellFragment {

    /* In addition to BaseCellFragment members */
    ContentNode node = null;

    /**
     * Each cell keeps its own quantity until onClick sets it back to 1.
     */
    int quantity = 1;

    /**
     * Changes the quantity and the Quantity Button Text
     */
    void changeQuantity(boolean increase){
        Button button = rootView.findViewById(R.id.AddToYourBucket);

        if(increase){
            // Limited by getMaxQuantity, a separate limit from the bucket item maximum used
            // elsewhere.
            int maxQuantity = ConfigFactory.createConfig().getMaxQuantity();

            if(quantity < maxQuantity)
                ++quantity;

        } else {

            // The quantity never goes below 1.
            if(quantity > 1)
                --quantity;
        }


        String text = String.format("ADD %d TO YOUR BASKET", quantity);
        button.setText(text);
    }


    /**
     * Bind a purchasable node state to the layout
     * @param cell The cell
     */
    private void bindPurchasable(ContentNode cell) {
        TextView priceView = rootView.findViewById(R.id.Price);
        TextView descriptionView = rootView.findViewById(R.id.Description);
        Button addToBucket = rootView.findViewById(R.id.AddToYourBucket);
        LinearLayout addToBucketWidget = rootView.findViewById(R.id.AddToBucketWidget);
        Button minusB = rootView.findViewById(R.id.minus);
        Button plusB = rootView.findViewById(R.id.plus);

        // Bind node text
        priceView.setText("\u00a3" + String.format("%.2f", Float.parseFloat(cell.getPrice())));
        descriptionView.setText(AssetReader.format(cell.getDescription()));
        // The initial text assumes a quantity of 1.
        addToBucket.setText("ADD 1 TO YOUR BASKET");
        minusB.setText("-");
        plusB.setText("+");

        String color = cell.getTagValue("Style.Cell.BackgroundColor");
        // Uses the body background colour when there is no cell colour; parseColor throws if
        // neither is a valid colour.
        if (color.isEmpty()) {
            color = cell.getTagValue("Style.Body.BackgroundColor");
        }
        priceView.setBackgroundColor(Color.parseColor(color));
        descriptionView.setBackgroundColor(Color.parseColor(color));
        addToBucketWidget.setBackgroundColor(Color.parseColor(color));
        addToBucket.setBackgroundColor(Color.parseColor(AppData.getButtonColor()));
        // The add button and the root view both call this fragment's onClick, so tapping the cell
        // body also adds the item.
        addToBucket.setOnClickListener(this);
        minusB.setBackgroundColor(getResources().getColor(R.color.colorBlack));
        minusB.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                changeQuantity(false);
            }});
        plusB.setBackgroundColor(getResources().getColor(R.color.colorBlack));
        plusB.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                changeQuantity(true);
            }});

    }

    /**
     * Inflates the purchasable layout and binds the current node
     * @param inflater The layout inflater
     * @param container The ViewGroup that this view belongs to
     * @param savedInstanceState The saved state as a bundle object
     * @return The root view of the cell
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.orderable_purchasable_def,
                container, false);

        Bundle bundle = getArguments();
        String nodeId = bundle.getString("NodeID");

        // Get current node
        node = ModelHolder.getInstance().getNode(nodeId);
        bindPurchasable(node);
        rootView.setClickable(true);
        rootView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {

        long currentTimeStamp = System.currentTimeMillis();

        if (isDoubleClick(currentTimeStamp))
        {
            timber.log.Timber.d("Double tap detected on : %s", v);
            return; //Dont handle a double tap.
        }

        super.onClick(v);

        if (node.getNodeClass().equalsIgnoreCase("Node.Orderable.Purchaseable")) {
            // Add to basket. First, grab the basket
            ArrayList<NodeTree> buckets = AppData.getBuckets();
            // Look for the correct bucket block
            for (NodeTree item: buckets) {
                // Adds the item to every bucket whose id matches exactly (case-sensitive); if none
                // match, nothing is added but the toast still appears.
                if (item.getId().equals(node.getBucketId())) {
                    item.addItem(node, quantity);
                }
            }
            // Return to previous screen
            if (ConfigFactory.createConfig().shouldFinishAfterAdding()) {
                // finish this activity
                getActivity().finish();
            }
            else {
                // refresh this page
                ((BrowserActivity) getActivity()).bucketFragment.refreshBasket();
            }
            // Show a confirmation toast
            String message = DataCacheHolder.getInstance().getString("YourItemHasBeenAddedToYourBasket");
            Toast.makeText(AppContextHolder.getContext(), message, Toast.LENGTH_SHORT).show();
        }

        // Reset after every tap that is not a double tap, even when the node is not purchaseable.
        quantity = 1;
    }
}
