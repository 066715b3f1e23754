/*
 * Wraps the app's default SharedPreferences, with fixed fallbacks for absent keys: false, -1, -1L
 * and "".
 */
package net.synoto.android.storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.synoto.android.locator.AppContextHolder;

public class PreferenceStore {

    /**
     * Resolved when each instance is created, so AppContextHolder must already hold a context.
     */
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());

    public boolean getBoolean(String key) {

        return prefs.getBoolean(key, false);
    }

    public int getInt(String key) {

        // An absent key also gives -1, so a stored -1 cannot be told apart from no value.
        return prefs.getInt(key, -1);
    }

    public long getLong(String key) {

        return prefs.getLong(key, -1L);
    }

    public String getString(String key) {

        if (key != null) {

            // A null key returns "" without reading storage. An absent key also gives "", the
            // value AppData.loadActivatedTickets checks for.
            return prefs.getString(key, "");

        } else {

            return "";
        }
    }

    public void remove(String key) {

        if (key != null) {

            prefs.edit().remove(key).apply();
        }
    }

    public void putBoolean(String key, boolean value) {

        // apply() updates memory at once and writes to disk in the background without reporting
        // failure; every put here uses it.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {

        prefs.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {

        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {

        prefs.edit().putLong(key, value).apply();
    }

    public boolean contains(String key) {

        if (key != null) {

            return prefs.contains(key);

        } else {

            return false;
        }
    }
}
