/*
 * Lazily creates one shared PermissionChecker, using a lock on PermissionsHolder.class and a
 * repeated null check so only one instance is built.
 */
package net.synoto.android.locator;

import net.synoto.android.utility.permissions.PermissionChecker;

public class PermissionsHolder {

    private static PermissionChecker instance;

    public static PermissionChecker getInstance() {
        if (instance == null) {
            synchronized (PermissionsHolder.class) {
                if (instance == null) {
                    instance = new PermissionChecker();
                }
            }
        }
        return instance;
    }

}
