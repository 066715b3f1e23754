/*
 * Handles a tap on the cancel control. It records a "Cancel pressed" event for the "Native
 * Challenge Screen" with the shared AnalyticsTracker, then asks ChallengeActivity to cancel the
 * challenge. Both parity branches record the event before cancelChallenge runs. Static counters
 * shared by all instances advance modulo 128, and their parity picks the branch.
 */
package com.solretix.a;

import android.view.View;

final class CancelClickListener implements ViewClickListener {
    // Counters whose parity picks the branches below.
    private static int primaryCounter;
    private static int secondaryCounter = 1;
    private ChallengeActivity activity;

    CancelClickListener(ChallengeActivity challengeActivity) {
        this.activity = challengeActivity;
    }

    @Override // com.solretix.a.ViewClickListener
    public final void onClick(View view) {
        int counter = primaryCounter;
        int i = counter & 7;
        int i2 = -(-(counter | 7));
        // The XOR plus the doubled AND is counter + 7; from 0 this gives 7, which is odd, so the
        // else branch runs.
        int i3 = (i ^ i2) + ((i2 & i) << 1);
        secondaryCounter = i3 % 128;
        if ((i3 % 2 == 0 ? 29 : 65) != 65) {
            // Tracking comes before cancelChallenge in this branch, as in the other.
            AnalyticsTracker.getInstance().trackEvent("Native Challenge Screen", "Cancel pressed", null);
            ChallengeActivity.cancelChallenge(this.activity);
            try {
                // Deliberately throws a NullPointerException.
                ((CancelClickListener) null).superHashCode();
            } catch (Throwable t) {
                throw t;
            }
        } else {
            AnalyticsTracker.getInstance().trackEvent("Native Challenge Screen", "Cancel pressed", null);
            ChallengeActivity.cancelChallenge(this.activity);
        }
        int counter2 = secondaryCounter;
        int i4 = (counter2 & 0x30) + (counter2 | 0x30);
        // i4 is counter + 48 (the AND plus the OR), and this step subtracts 1, giving counter +
        // 47. From 7 that is 54, which is even, so the block below is skipped.
        int i5 = ((i4 | 0xffffffff) << 1) - ~i4;
        primaryCounter = i5 % 128;
        if ((i5 % 2 != 0 ? 0 : 1) != 1) {
            try {
                ((CancelClickListener) null).superHashCode();
                return;
            } catch (Throwable t) {
                throw t;
            }
        }
    }

    /**
     * Returns the hashCode inherited from the superclass.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
