// Stand-in for Realm's io.realm.annotations.PrimaryKey (realm-annotations, not on this build's
// path). Marks the field by which Realm.insertOrUpdate replaces an already stored object.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
