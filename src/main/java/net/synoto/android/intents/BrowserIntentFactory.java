package net.synoto.android.intents;

import android.content.Context;
import android.content.Intent;

import net.synoto.android.render.BrowserActivity;

/**
 * Package-private helper that builds intents opening BrowserActivity.
 */
class BrowserIntentFactory {

    /**
     * Creates an intent that opens BrowserActivity.
     *
     * @param context the context used to build the intent
     * @return the created intent instance
     */
    static Intent createBrowserIntent(Context context) {
        return new Intent(context, BrowserActivity.class);
    }

}
