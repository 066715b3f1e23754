package com.solretix.a;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

import net.synoto.lothianbuses.R;

/**
 * 3-D Secure challenge screen of the payment SDK (UI type "01": the card holder types a code).
 * It shows two info labels that show and hide their texts, the code field, a submit button with a
 * progress view, and a cancel button. The helpers in this package act on its views through the
 * static accessors below. A LocalBroadcastManager broadcast with action "finish_activity" closes it.
 */
public class ChallengeActivity extends Activity {
    /**
     * Fixed at "01", so BusyStateRunnable always makes the input field unfocusable.
     */
    private final String uiType = "01";
    private WeakReference<Context> contextRef;
    private EditText inputField;
    private ChallengeButton challengeButton;
    private View submitButton;
    private View progressView;
    private View firstInfoText;
    private View secondInfoText;
    private TextView firstInfoLabel;
    private TextView secondInfoLabel;
    private FinishActivityReceiver finishReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.challenge_activity);
        // The reference is weak, so whoever holds it does not keep the activity from being
        // collected.
        this.contextRef = new WeakReference<Context>(this);
        this.inputField = (EditText) findViewById(R.id.challenge_input);
        // The challenge_cancel view in the layout must be a ChallengeButton, or this cast throws
        // ClassCastException.
        this.challengeButton = (ChallengeButton) findViewById(R.id.challenge_cancel);
        this.submitButton = findViewById(R.id.challenge_submit);
        this.progressView = findViewById(R.id.challenge_progress);
        this.firstInfoText = findViewById(R.id.challenge_first_info_text);
        this.secondInfoText = findViewById(R.id.challenge_second_info_text);
        this.firstInfoLabel = (TextView) findViewById(R.id.challenge_first_info_label);
        this.secondInfoLabel = (TextView) findViewById(R.id.challenge_second_info_label);

        this.inputField.setOnFocusChangeListener(new FocusChangeListener(this));
        this.challengeButton.setOnClickListener(new CancelClickListener(this));
        this.firstInfoLabel.setOnClickListener(new ToggleVisibilityClickListener(this));
        this.secondInfoLabel.setOnClickListener(new ToggleDrawableClickListener(this));
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs synchronously on the main thread, so the busy state is in place before the
                // restore step is posted.
                new BusyStateRunnable(ChallengeActivity.this).run();
                // The code would go to the card issuer through the billing SDK, which is not part
                // of this build. Nothing answers, so the screen leaves the busy state at once.
                view.post(new ViewStateRunnable(ChallengeActivity.this));
            }
        });

        this.finishReceiver = new FinishActivityReceiver(this);
        // Paired with the unregister in onDestroy. Without that call, the receiver would still
        // hold this screen after it is destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.finishReceiver, new IntentFilter("finish_activity"));
        // Sets the application-wide session active every time the screen is created, including
        // re-creation after a configuration change.
        ChallengeSessionManager.getInstance(getApplicationContext()).start();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
        super.onDestroy();
    }

    /** Ends the challenge: clears the session and closes the screen. */
    static void cancelChallenge(ChallengeActivity activity) {
        // The session is reset first; finish() only asks for the screen to close.
        ChallengeSessionManager.getInstance(activity.getApplicationContext()).reset();
        activity.finish();
    }

    static EditText getInputField(ChallengeActivity activity) {
        return activity.inputField;
    }

    static ChallengeButton getChallengeButton(ChallengeActivity activity) {
        return activity.challengeButton;
    }

    /** The cancel button is disabled while busy only when it is on screen. */
    static boolean shouldToggleButton(ChallengeActivity activity) {
        return activity.challengeButton.getVisibility() == View.VISIBLE;
    }

    static String getUiType(ChallengeActivity activity) {
        return activity.uiType;
    }

    static View getSubmitButton(ChallengeActivity activity) {
        return activity.submitButton;
    }

    static View getProgressView(ChallengeActivity activity) {
        return activity.progressView;
    }

    static WeakReference<Context> getContextRef(ChallengeActivity activity) {
        return activity.contextRef;
    }

    static View getFirstInfoText(ChallengeActivity activity) {
        return activity.firstInfoText;
    }

    static View getSecondInfoText(ChallengeActivity activity) {
        return activity.secondInfoText;
    }

    static TextView getFirstInfoLabel(ChallengeActivity activity) {
        return activity.firstInfoLabel;
    }

    static TextView getSecondInfoLabel(ChallengeActivity activity) {
        return activity.secondInfoLabel;
    }
}
