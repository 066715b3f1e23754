/*
 * Lazily creates one shared PreferenceStore on first request, using double-checked locking on
 * PreferenceStore.class.
 */
package net.synoto.android.locator;

import net.synoto.android.storage.PreferenceStore;

public class StorageHolder {

	private static PreferenceStore instance;

	public static PreferenceStore getInstance() {
		if (instance == null) {
			synchronized (PreferenceStore.class) {
				if (instance == null) {
					instance = new PreferenceStore();
				}
			}
		}
		return instance;
	}

}
