package com.solretix.a;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The challenge screen's cancel button. The busy step disables it and the restore step enables it
 * again.
 */
public class ChallengeButton extends Button {
    /**
     * Inflating the button from the layout calls this two-argument constructor.
     */
    public ChallengeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
