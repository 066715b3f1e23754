package net.synoto.android.model;

import java.io.Serializable;

/**
 * One node tag: first is the tag's own id (node id + key), second the key, third the value.
 */
public class Triplet implements Serializable {

    /**
     * first is built from the node id and second, but setSecond does not update it. Changing the
     * key alone leaves first pointing at the old key.
     */
    private String first;
    private String second;
    private String third;

    /**
     * This leaves all three fields null until their setters are called.
     */
    public Triplet() {
    }

    public Triplet(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getThird() {
        return third;
    }

    public void setThird(String third) {
        this.third = third;
    }
}
