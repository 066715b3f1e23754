/*
 * Toggles the first info section on a tap. A visible first info text is hidden with GONE, and its
 * label gets SHOW_ICON at the end. A text in any other state is made visible, and the label gets
 * HIDE_ICON. This class keeps a single counter, and no statement in it assigns that counter.
 */
package com.solretix.a;

import android.view.View;
import challenge.ui.res.ChallengeDrawables;

final class ToggleVisibilityClickListener implements ViewClickListener {
    // Counter whose parity picks the branches below.
    private static int primaryCounter = 1;
    private ChallengeActivity activity;

    ToggleVisibilityClickListener(ChallengeActivity challengeActivity) {
        this.activity = challengeActivity;
    }

    @Override // com.solretix.a.ViewClickListener
    public final void onClick(View view) {
        // Always 60 with the counter at 1; 60 is even, so the else-if test decides.
        int i = primaryCounter + 60 - 1;
        int i2 = i % 128;
        sectionShown: {
            if ((i % 2 != 0 ? 0 : 1) != 1) {
                int visibility = ChallengeActivity.getFirstInfoText(this.activity).getVisibility();
                int visible;
                try {
                    int quotient = 61 / 0;
                    visible = visibility == 0 ? 1 : 0;
                } catch (Throwable t) {
                    throw t;
                }
                if (visible != 1) {
                    break sectionShown;
                }
            } else if ((ChallengeActivity.getFirstInfoText(this.activity).getVisibility() == 0 ? 0 : 1) == 1) {
                // A text that is not VISIBLE (0) breaks out to the show path below, and a visible
                // one falls through to be hidden.
                break sectionShown;
            }
            // 8 is View.GONE, so the hidden section takes no layout space.
            ChallengeActivity.getFirstInfoText(this.activity).setVisibility(8);
            ChallengeActivity.getFirstInfoLabel(this.activity).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, ChallengeDrawables.SHOW_ICON, 0);
            int i3 = primaryCounter + 99 - 1 - 1;
            int i4 = i3 % 128;
            int i5 = i3 % 2;
            return;
        }
        // Show path: the text becomes VISIBLE and the label icon switches to HIDE_ICON.
        ChallengeActivity.getFirstInfoText(this.activity).setVisibility(0);
        ChallengeActivity.getFirstInfoLabel(this.activity).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, ChallengeDrawables.HIDE_ICON, 0);
        int counter = primaryCounter;
        int i6 = counter & 7;
        int i7 = (counter | 7) & ~i6;
        int i8 = -(-(i6 << 1));
        // i7 is the XOR and i8 the doubled AND, so counter + 7. That is 8 with the counter at 1,
        // which is even, so the method returns.
        int i9 = (i7 ^ i8) + ((i7 & i8) << 1);
        int i10 = i9 % 128;
        if ((i9 % 2 != 0 ? 78 : 69) != 78) {
            return;
        }
        try {
            // Deliberately throws a NullPointerException.
            ((ToggleVisibilityClickListener) null).superHashCode();
            return;
        } catch (Throwable t) {
            throw t;
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
