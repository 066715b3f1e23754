package net.synoto.android.models;

import java.io.Serializable;
import java.util.Map;

/**
 * One line of the dynamic basket: a quantity picker's node id, title, unit price, the node's
 * Node.Data.* values and the chosen quantity. It travels in the "basket_update_filter" broadcast
 * and, through Gson, in the "dynamic-basket" request value.
 */
public class DynamicBasketEntry implements Serializable {

    /**
     * DynamicBasketEntryList uses this as its key, so a new entry with the same id replaces the
     * old one.
     */
    private String basketItemId;
    private String title;
    private float price;
    /**
     * Not set by the constructor; it stays 0 until setQuantity is called.
     */
    private int quantity;
    /**
     * The map is stored as passed, not copied, so later changes to the caller's map show up here.
     */
    private Map<String, String> data;

    public DynamicBasketEntry(String basketItemId, String title, float price, Map<String, String> data) {
        this.basketItemId = basketItemId;
        this.title = title;
        this.price = price;
        this.data = data;
    }

    public String getBasketItemId() {
        return basketItemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
