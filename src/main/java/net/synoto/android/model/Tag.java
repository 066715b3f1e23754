package net.synoto.android.model;

import io.realm.RealmObject;

/**
 * Stored form of one alias of a node, kept in Item's tag list.
 */
public class Tag extends RealmObject {

    /**
     * Tag has no primary key, so the same alias can be stored more than once.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void applyName(String name) {
        this.name = name;
    }
}
