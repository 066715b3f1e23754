/*
 * Re-enables the challenge button when it exists and shouldToggleButton is true, and makes the
 * input field focusable again for UI type "01". It then hides the progress view, clears the
 * no-touch window flag and re-enables the submit button. Each test matches the one in
 * BusyStateRunnable, so only the parts that step disabled are brought back. Two static counters,
 * shared by all instances, advance modulo 128, and their parity picks between branches.
 */
package com.solretix.a;

/**
 * Posted to undo BusyStateRunnable: hides the progress view and turns input back on.
 */
final class ViewStateRunnable implements Runnable {
    // Counters whose parity picks the branches below.
    private static int primaryCounter;
    /**
     * Starts at 1 while primaryCounter starts at 0.
     */
    private static int secondaryCounter = 1;
    private ChallengeActivity activity;

    ViewStateRunnable(ChallengeActivity challengeActivity) {
        this.activity = challengeActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int counter = secondaryCounter;
        int i = counter & 0x11;
        int i2 = (counter | 0x11) & ~i;
        int i3 = i << 1;
        // i2 is the XOR and i3 the doubled AND, so i4 is counter + 17. From 1 this is 18, which is
        // even, so the else-if null check runs.
        int i4 = ((i2 | i3) << 1) - (i2 ^ i3);
        primaryCounter = i4 % 128;
        buttonUpdate: {
            if ((i4 % 2 != 0 ? 27 : 99) != 99) {
                ChallengeButton button = ChallengeActivity.getChallengeButton(this.activity);
                int notNull;
                try {
                    int quotient = 46 / 0;
                    notNull = button != null ? 1 : 0;
                } catch (Throwable t) {
                    throw t;
                }
                if (notNull == 0) {
                    break buttonUpdate;
                }
            } else if ((ChallengeActivity.getChallengeButton(this.activity) != null ? 77 : 86) == 86) {
                break buttonUpdate;
            }
            int counter2 = secondaryCounter;
            // Reduces to twice the OR minus the XOR, that is counter + 115.
            int i5 = ((counter2 ^ 0x73 | counter2 & 0x73) << 1) - ~-(~counter2 & 0x73 | counter2 & ~0x73) - 1;
            primaryCounter = i5 % 128;
            int i6 = i5 % 2;
            // Same test as in BusyStateRunnable: the button is re-enabled only when
            // shouldToggleButton returns true.
            if ((ChallengeActivity.shouldToggleButton(this.activity) ? 52 : 91) == 52) {
                int counter3 = primaryCounter;
                // Counter + 87.
                int i7 = ((counter3 ^ 0x57 | counter3 & 0x57) << 1) - (~counter3 & 0x57 | counter3 & ~0x57);
                secondaryCounter = i7 % 128;
                if (i7 % 2 == 0) {}
                ChallengeActivity.getChallengeButton(this.activity).setEnabled(true);
                int counter4 = secondaryCounter;
                int i8 = counter4 & 0x4d;
                int i9 = (counter4 ^ 0x4d | i8) << 1;
                int i10 = -((counter4 | 0x4d) & ~i8);
                // i9 + i10 is twice the OR minus the XOR, so counter + 77.
                int i11 = (i9 ^ i10) + ((i10 & i9) << 1);
                primaryCounter = i11 % 128;
                int i12 = i11 % 2;
            }
        }
        // Same "01" test as the busy step, so only a field made unfocusable there is made
        // focusable here.
        if ((ChallengeActivity.getUiType(this.activity).equals("01") ? 12 : 63) != 63) {
            int counter5 = primaryCounter;
            int i13 = counter5 & 0x43;
            int i14 = (counter5 | 0x43) & ~i13;
            int i15 = -(-(i13 << 1));
            // i14 is the XOR and i15 the doubled AND, so counter + 67.
            int i16 = ((i14 | i15) << 1) - (i14 ^ i15);
            secondaryCounter = i16 % 128;
            int i17 = i16 % 2;
            ChallengeActivity.getInputField(this.activity).setFocusable(true);
            int counter6 = primaryCounter;
            // The AND plus the OR, so counter + 45.
            int i18 = (counter6 & 0x2d) + (counter6 | 0x2d);
            secondaryCounter = i18 % 128;
            int i19 = i18 % 2;
        }
        // 8 is View.GONE. Clearing window flag 16 (FLAG_NOT_TOUCHABLE) lets the window take
        // touches again, which BusyStateRunnable had blocked.
        ChallengeActivity.getProgressView(this.activity).setVisibility(8);
        this.activity.getWindow().clearFlags(16);
        // Runs for every UI type, after the window accepts touches again.
        ChallengeActivity.getSubmitButton(this.activity).setEnabled(true);
        int counter7 = primaryCounter;
        // The AND plus the OR is the sum, and subtracting 1 gives counter + 13.
        int i20 = (counter7 & 0xe) + (counter7 | 0xe) - 0 - 1;
        secondaryCounter = i20 % 128;
        int i21 = i20 % 2;
    }
}
