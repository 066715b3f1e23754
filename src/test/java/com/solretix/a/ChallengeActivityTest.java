/*
 * Drives the challenge screen through Robolectric in one test. The info label toggles its text.
 * Focusing the input field brings up the soft keyboard. The cancel button logs an analytics event,
 * ends the session and finishes the activity. A "finish_activity" local broadcast closes a second
 * screen. Static helpers on ChallengeActivity hand the test its views.
 */
package com.solretix.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 3-D Secure challenge screen: info toggle, keyboard on focus, cancel, finish broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeActivityTest {

    @Test
    public void togglesInfoShowsKeyboardCancelsAndFinishesOnBroadcast() {
        // setup() runs create, start and resume, so listeners and receivers are in place before
        // the clicks.
        ChallengeActivity activity = Robolectric.buildActivity(ChallengeActivity.class).setup().get();

        // ToggleVisibilityClickListener: the label shows and hides its text.
        View infoText = ChallengeActivity.getFirstInfoText(activity);
        TextView infoLabel = ChallengeActivity.getFirstInfoLabel(activity);
        assertEquals(View.GONE, infoText.getVisibility());
        infoLabel.performClick();
        assertEquals(View.VISIBLE, infoText.getVisibility());
        infoLabel.performClick();
        assertEquals(View.GONE, infoText.getVisibility());

        // FocusChangeListener posts ShowKeyboardRunnable, which asks for the soft keyboard.
        assertTrue(ChallengeActivity.getInputField(activity).requestFocus());
        // The keyboard request is posted rather than run at once, so the main looper is drained
        // before the input method state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // CancelClickListener records the event and ends the challenge.
        ChallengeActivity.getChallengeButton(activity).performClick();
        assertTrue(AnalyticsTracker.getInstance().events.contains("Native Challenge Screen/Cancel pressed"));
        assertFalse(ChallengeSessionManager.getInstance(activity).active);
        assertTrue(activity.isFinishing());

        // FinishActivityReceiver closes a newly opened screen on "finish_activity".
        ChallengeActivity second = Robolectric.buildActivity(ChallengeActivity.class).setup().get();
        // Opening a fresh screen marks the session active again. This shows that the finish
        // broadcast, not the earlier cancel, is what clears it.
        assertTrue(ChallengeSessionManager.getInstance(second).active);
        LocalBroadcastManager.getInstance(second).sendBroadcast(new Intent("finish_activity"));
        // LocalBroadcastManager delivers sendBroadcast later on the main looper, so the looper
        // must idle before the receiver's effect can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ChallengeSessionManager.getInstance(second).active);
        assertTrue(second.isFinishing());
    }
}
