package net.synoto.android.model;

import io.realm.b1;
import io.realm.internal.n;
import io.realm.p1;

/**
 * A stored object holding one string value.
 */
public class ValueHolder extends b1 implements p1 {

    private String value;

    /**
     * Only generated subclasses pass this check; a plain instance skips the call.
     */
    public ValueHolder() {
        // Realm proxies set up their object context here
        if (this instanceof n) {
            ((n) this).o0();
        }
    }

    @Override
    public String a() {
        return value;
    }
}
