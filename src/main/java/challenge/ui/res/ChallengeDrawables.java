package challenge.ui.res;

import net.synoto.lothianbuses.R;

/**
 * Drawable ids of the challenge screen's info label icons: SHOW_ICON while the info text is
 * hidden, HIDE_ICON while it is shown.
 */
public final class ChallengeDrawables {
    public static final int SHOW_ICON = R.drawable.challenge_show_icon;
    public static final int HIDE_ICON = R.drawable.challenge_hide_icon;

    /**
     * Holds constants only and is never instantiated.
     */
    private ChallengeDrawables() {
    }
}
