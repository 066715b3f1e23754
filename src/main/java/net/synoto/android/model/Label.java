package net.synoto.android.model;

import io.realm.RealmObject;

/**
 * Stored form of one Triplet tag of a node (id, key, value), kept in Item's links.
 */
public class Label extends RealmObject {

    /**
     * These fields follow Triplet's order: primary holds the tag id, secondary the key, tertiary
     * the value.
     */
    private String primary;
    private String secondary;
    private String tertiary;

    public String getPrimary() {
        return primary;
    }

    public void applyPrimary(String primary) {
        this.primary = primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public void applySecondary(String secondary) {
        this.secondary = secondary;
    }

    public String getTertiary() {
        return tertiary;
    }

    public void applyTertiary(String tertiary) {
        this.tertiary = tertiary;
    }
}
