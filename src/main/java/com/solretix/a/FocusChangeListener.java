/*
 * Reacts to focus changes. When focus is gained and the challenge input field is both enabled and
 * focusable, it posts a ShowKeyboardRunnable to that field so the soft keyboard opens. Losing
 * focus, or a disabled or unfocusable field, changes nothing but the counters. The activity field
 * is package-visible because ShowKeyboardRunnable reads it back through this listener.
 */
package com.solretix.a;

import android.view.View;

final class FocusChangeListener implements ViewFocusListener {
    // Counters whose parity picks the branches below.
    private static int primaryCounter;
    private static int secondaryCounter = 1;
    /**
     * Not private, because ShowKeyboardRunnable reaches the activity through this field.
     */
    final ChallengeActivity activity;

    FocusChangeListener(ChallengeActivity challengeActivity) {
        this.activity = challengeActivity;
    }

    @Override // com.solretix.a.ViewFocusListener
    public final void onFocusChange(View view, boolean hasFocus) {
        int counter = primaryCounter;
        // The XOR plus the doubled AND is counter + 122, and subtracting 1 gives counter + 121.
        int i = (counter ^ 0x7a) + ((counter & 0x7a) << 1) - 0 - 1;
        secondaryCounter = i % 128;
        int i2 = i % 2;
        focusCheck: {
            if ((hasFocus ? 1 : 0) != 0) {
                // Only the local copy changes; with the next two steps, the stored value is
                // primaryCounter + 23.
                counter += 25;
                int i3 = counter - 1;
                // i3 | -1 is -1, so adding it subtracts one.
                int i4 = (i3 & ~0) + (i3 | 0xffffffff);
                secondaryCounter = i4 % 128;
                int i5 = i4 % 2;
                // A disabled field never gets the keyboard.
                if ((ChallengeActivity.getInputField(this.activity).isEnabled() ? 36 : 4) != 4) {
                    int counter2 = primaryCounter;
                    // Reduces to counter + 77; from 0 this is 77, which is odd, so the else-if
                    // branch checks focusability.
                    int i6 = ((counter2 | 0x4e) << 1) - (counter2 ^ 0x4e) - 0 - 1;
                    secondaryCounter = i6 % 128;
                    if ((i6 % 2 == 0 ? 6 : 64) != 64) {
                        boolean focusable = ChallengeActivity.getInputField(this.activity).isFocusable();
                        try {
                            int quotient = 81 / 0;
                        } catch (Throwable t) {
                            throw t;
                        }
                        if (!focusable) {
                            break focusCheck;
                        }
                    } else if (!ChallengeActivity.getInputField(this.activity).isFocusable()) {
                        break focusCheck;
                    }
                    // Posting defers the keyboard request to the field's message queue, so it runs
                    // after this focus callback returns.
                    ChallengeActivity.getInputField(this.activity).post(new ShowKeyboardRunnable(this));
                    int counter3 = secondaryCounter;
                    int i7 = counter3 & ~0x7b | ~counter3 & 0x7b;
                    int i8 = -(-((counter3 & 0x7b) << 1));
                    // i7 is the XOR and i8 the doubled AND, so counter + 123.
                    int i9 = (i7 ^ i8) + ((i8 & i7) << 1);
                    primaryCounter = i9 % 128;
                    int i10 = i9 % 2;
                }
            }
        }
        int counter4 = secondaryCounter;
        // Counter + 19. An even result returns, and an odd one goes on to the block below.
        int i11 = (counter4 & 0x13) + (counter4 | 0x13);
        primaryCounter = i11 % 128;
        if ((i11 % 2 != 0 ? 88 : 53) != 88) {
            return;
        }
        try {
            // Deliberately throws a NullPointerException.
            int length = ((Object[]) null).length;
            return;
        } catch (Throwable t) {
            throw t;
        }
    }
}
