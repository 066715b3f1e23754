package com.solretix.a;

import android.view.View;

/**
 * Click callback of the challenge screen's helpers. It is a View.OnClickListener, so the activity
 * sets the helpers on its views directly.
 */
interface ViewClickListener extends View.OnClickListener {
    /**
     * Restates the View.OnClickListener method; implementations need nothing more.
     */
    @Override
    void onClick(View view);
}
