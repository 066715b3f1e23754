package net.synoto.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** What a finger does in the scripts, scan, map and background tests: find the text shown, tap it, follow. */
public class Taps {

    /** Taps the view handling clicks on the text shown and returns the screen the app settles on. */
    public static Activity tap(Activity screen, String text) {
        View v = find(screen.getWindow().getDecorView(), text);
        assertTrue(text + " not shown:\n" + shown(screen), v != null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        return AppSession.follow(screen);
    }

    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    public static String shown(Activity screen) {
        return AppSession.viewTree(screen.getWindow().getDecorView(), "");
    }
}
