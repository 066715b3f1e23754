/*
 * Puts the challenge screen into a busy state when run. It disables the challenge button when the
 * button exists and shouldToggleButton is true, and makes the input field unfocusable for UI type
 * "01". It then disables the submit button, shows the progress view and stops the window from
 * taking touches, and ViewStateRunnable reverses each of these steps. Two static counters, shared
 * by all instances, advance by fixed amounts modulo 128, and their parity picks between branches.
 */
package com.solretix.a;

final class BusyStateRunnable implements Runnable {
    // Counters whose parity picks the branches below.
    private static int primaryCounter;
    /**
     * Starts at 1 while primaryCounter starts at 0; each run rewrites one counter from the other.
     */
    private static int secondaryCounter = 1;
    private ChallengeActivity activity;

    BusyStateRunnable(ChallengeActivity challengeActivity) {
        this.activity = challengeActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int counter = primaryCounter;
        int i = counter & 0x67;
        int i2 = counter | 0x67;
        // Twice the OR minus the XOR of two values is their sum, so this is counter + 0x67; from
        // the initial 0 it gives 103.
        int i3 = ((i | i2) << 1) - (i2 ^ i);
        // All terms are non-negative, so the remainder keeps the counter in 0..127.
        secondaryCounter = i3 % 128;
        int i4 = i3 % 2;
        // The block below is skipped when this is null, so the screen may have no challenge
        // button.
        ChallengeButton button = ChallengeActivity.getChallengeButton(this.activity);
        int zero = 0;
        buttonUpdate: {
            if ((button != null ? 1 : 0) == 1) {
                int counter2 = secondaryCounter;
                int i5 = counter2 & 0x75;
                // Reduces to counter + 0x75; with secondaryCounter at 103 that is 220, which is
                // even, so the else-if branch below is taken.
                int i6 = i5 - ~-(-(counter2 ^ 0x75 | i5)) - 1;
                primaryCounter = i6 % 128;
                if ((i6 % 2 != 0 ? 39 : 67) != 67) {
                    boolean toggle = ChallengeActivity.shouldToggleButton(this.activity);
                    int flag;
                    try {
                        int quotient = 84 / 0;
                        flag = toggle ? 4 : 65;
                    } catch (Throwable t) {
                        throw t;
                    }
                    if (flag != 4) {
                        break buttonUpdate;
                    }
                } else if ((ChallengeActivity.shouldToggleButton(this.activity) ? 0 : 1) == 1) {
                    // The button is disabled only when shouldToggleButton returns true; otherwise
                    // the block is left.
                    break buttonUpdate;
                }
                ChallengeActivity.getChallengeButton(this.activity).setEnabled(false);
                int counter3 = secondaryCounter;
                int i7 = (counter3 ^ 0x7d | counter3 & 0x7d) << 1;
                int i8 = -(~counter3 & 0x7d | counter3 & ~0x7d);
                // i7 + i8 is twice the OR minus the XOR, that is counter + 125.
                int i9 = (i7 & i8) + (i8 | i7);
                primaryCounter = i9 % 128;
                int i10 = i9 % 2;
            }
        }
        // Only UI type "01" makes the input field unfocusable; ViewStateRunnable restores
        // focusability under the same test.
        if ((ChallengeActivity.getUiType(this.activity).equals("01") ? 0 : 1) != 1) {
            int counter4 = secondaryCounter;
            int i11 = counter4 ^ 0x2f;
            int i12 = (counter4 & 0x2f) << 1;
            // The XOR plus the doubled AND, so counter + 47.
            int i13 = ((i11 | i12) << 1) - (i12 ^ i11);
            primaryCounter = i13 % 128;
            int i14 = i13 % 2;
            ChallengeActivity.getInputField(this.activity).setFocusable(false);
            // Adds 99 to primaryCounter.
            int i15 = primaryCounter + 101 - 1 - 1;
            secondaryCounter = i15 % 128;
            int i16 = i15 % 2;
        }
        // The remaining steps run for every UI type and whether or not a button exists.
        ChallengeActivity.getSubmitButton(this.activity).setEnabled(false);
        // Visibility 0 is View.VISIBLE, and setFlags(16, 16) sets FLAG_NOT_TOUCHABLE, so the
        // window ignores touches while the screen is busy.
        ChallengeActivity.getProgressView(this.activity).setVisibility(0);
        this.activity.getWindow().setFlags(16, 16);
        int counter5 = secondaryCounter;
        int i17 = counter5 & 0xb;
        // The AND plus the OR, so counter + 11. An even result returns at once, and an odd one
        // goes on to the block below, whose exception is rethrown.
        int i18 = i17 + (counter5 ^ 0xb | i17);
        primaryCounter = i18 % 128;
        if ((i18 % 2 != 0 ? 1 : zero) != 1) {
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
