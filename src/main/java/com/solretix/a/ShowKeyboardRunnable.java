/*
 * Opens the soft keyboard for the challenge input field. It gets a context from the activity held
 * by the FocusChangeListener that created it and looks up the input method service. If the service
 * exists, it asks the service to show input for the field. Two static counters, shared by all
 * instances, advance modulo 128 along the way.
 */
package com.solretix.a;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

final class ShowKeyboardRunnable implements Runnable {
    // Counters whose parity picks the branches below.
    private static int primaryCounter;
    private static int secondaryCounter = 1;
    /**
     * Used only to reach its activity field.
     */
    private FocusChangeListener focusListener;

    ShowKeyboardRunnable(FocusChangeListener focusChangeListener) {
        this.focusListener = focusChangeListener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int counter = primaryCounter;
        int i = ((counter | 0x6e) << 1) - (counter ^ 0x6e);
        // The first step gives counter + 110, and this one subtracts 1 (i | -1 is -1), so counter
        // + 109.
        int i2 = ((i | 0xffffffff) << 1) - ~i;
        secondaryCounter = i2 % 128;
        int i3 = i2 % 2;
        // "input_method" is the Context.INPUT_METHOD_SERVICE name; the context comes from the
        // activity's stored reference.
        InputMethodManager inputMethodManager = (InputMethodManager) ((Context) ChallengeActivity.getContextRef(this.focusListener.activity).get())
                .getSystemService("input_method");
        // A null service skips the keyboard request.
        if ((inputMethodManager != null ? 13 : 71) != 71) {
            int counter2 = secondaryCounter;
            // Simplifies to twice the OR minus the XOR, that is counter + 73.
            int i4 = ((counter2 | 0x49) << 1) - ~-(~counter2 & 0x49 | counter2 & ~0x49) - 1;
            primaryCounter = i4 % 128;
            if (i4 % 2 != 0) {}
            // SHOW_IMPLICIT marks the request as not coming directly from the user.
            inputMethodManager.showSoftInput(ChallengeActivity.getInputField(this.focusListener.activity), InputMethodManager.SHOW_IMPLICIT);
        }
        int counter3 = secondaryCounter;
        // Counter + 111.
        int i5 = (counter3 ^ 0x6f) + ((counter3 & 0x6f) << 1);
        primaryCounter = i5 % 128;
        int i6 = i5 % 2;
    }
}
