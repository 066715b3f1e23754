/*
 * Toggles the second info section on a tap. A second info text that is not visible is shown, and a
 * visible one is hidden. The label's end drawable swaps to HIDE_ICON while the text is shown and
 * to SHOW_ICON while it is hidden. Two static counters, shared by all instances, move modulo 128,
 * and their parity picks between the hide branches.
 */
package com.solretix.a;

import android.view.View;
import challenge.ui.res.ChallengeDrawables;

final class ToggleDrawableClickListener implements ViewClickListener {
    // Counters whose parity picks the branches below.
    private static int primaryCounter;
    private static int secondaryCounter = 1;
    private ChallengeActivity activity;

    ToggleDrawableClickListener(ChallengeActivity challengeActivity) {
        this.activity = challengeActivity;
    }

    @Override // com.solretix.a.ViewClickListener
    public final void onClick(View view) {
        int counter = primaryCounter;
        // The XOR plus the doubled AND, so counter + 111.
        int i = (counter & ~0x6f | ~counter & 0x6f) + ((counter & 0x6f) << 1);
        secondaryCounter = i % 128;
        int i2 = i % 2;
        // 0 is View.VISIBLE; any other visibility counts as hidden and leads to showing the text.
        if ((ChallengeActivity.getSecondInfoText(this.activity).getVisibility() == 0 ? 21 : 40) != 21) {
            ChallengeActivity.getSecondInfoText(this.activity).setVisibility(0);
            // The third argument of setCompoundDrawablesRelativeWithIntrinsicBounds(start, top,
            // end, bottom) is the end drawable, so the icon sits after the label text.
            ChallengeActivity.getSecondInfoLabel(this.activity).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, ChallengeDrawables.HIDE_ICON, 0);
            int counter2 = secondaryCounter;
            int i3 = counter2 & 0x27;
            // The AND plus the OR, so counter + 39.
            int i4 = i3 + (counter2 ^ 0x27 | i3);
            primaryCounter = i4 % 128;
            int i5 = i4 % 2;
            return;
        }
        int i6 = primaryCounter + 107 - 1;
        // i6 is primaryCounter + 106 and this step subtracts 1, giving + 105. From 0 that is 105,
        // which is odd, so the first branch hides the text with GONE (8).
        int i7 = (i6 & ~0) + (i6 | 0xffffffff);
        secondaryCounter = i7 % 128;
        if ((i7 % 2 == 0 ? 0 : 1) != 0) {
            ChallengeActivity.getSecondInfoText(this.activity).setVisibility(8);
            ChallengeActivity.getSecondInfoLabel(this.activity).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, ChallengeDrawables.SHOW_ICON, 0);
        } else {
            ChallengeActivity.getSecondInfoText(this.activity).setVisibility(49);
            ChallengeActivity.getSecondInfoLabel(this.activity).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, ChallengeDrawables.SHOW_ICON, 1);
        }
        int counter3 = secondaryCounter;
        int i8 = counter3 & 0x49;
        // (c|k) & ~(c&k) is the XOR, so this reduces to counter + 73.
        int i9 = ((counter3 ^ 0x49 | i8) << 1) - ~-((counter3 | 0x49) & ~i8) - 1;
        primaryCounter = i9 % 128;
        int i10 = i9 % 2;
    }
}
