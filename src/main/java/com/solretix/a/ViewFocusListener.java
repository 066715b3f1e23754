package com.solretix.a;

import android.view.View;

/**
 * Focus callback of the challenge screen's helpers. It is a View.OnFocusChangeListener, so the
 * activity sets the helper on the input field directly.
 */
interface ViewFocusListener extends View.OnFocusChangeListener {
    /**
     * Restates the View.OnFocusChangeListener method; implementations need nothing more.
     */
    @Override
    void onFocusChange(View view, boolean hasFocus);
}
