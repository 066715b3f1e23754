package net.synoto.android.models;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dynamic basket: one entry per basket item id, the latest entry for an id replacing the
 * earlier one. Serialised with Gson into the "dynamic-basket" request value.
 */
public class DynamicBasketEntryList {

    private Map<String, DynamicBasketEntry> entries;

    /**
     * Null starts an empty basket.
     */
    public DynamicBasketEntryList(Map<String, DynamicBasketEntry> entries) {
        // A map passed in is used as is, not copied. LinkedHashMap keeps ids in first-insertion
        // order, and replacing an entry keeps its place.
        this.entries = (entries == null) ? new LinkedHashMap<String, DynamicBasketEntry>() : entries;
    }

    public void put(DynamicBasketEntry entry) {
        entries.put(entry.getBasketItemId(), entry);
    }

    /**
     * This returns a live view, so clear() or put() also changes a collection obtained earlier.
     */
    public Collection<DynamicBasketEntry> getAll() {
        return entries.values();
    }

    public void clear() {
        entries.clear();
    }
}
