package net.synoto.android.translation;

import android.content.Context;

import net.synoto.android.locator.AppContextHolder;

/**
 * Looks up the app's display texts by key ("OK", "Sorry", "TicketsAndVouchers", ...). Each key is
 * the name of a string resource, so the text follows the device language through the usual
 * resource folders; a key with no resource comes back unchanged.
 */
public class Translator {

    public String getString(String key) {
        Context context = AppContextHolder.getContext();
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return (id == 0) ? key : context.getString(id);
    }
}
