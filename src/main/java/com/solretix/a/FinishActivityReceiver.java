/*
 * Listens for a broadcast. When its action is "finish_activity", it resets the
 * ChallengeSessionManager singleton, obtained with the application context, and then finishes the
 * challenge activity. Other actions only advance the two static counters, which all instances
 * share and which are kept modulo 128.
 */
package com.solretix.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FinishActivityReceiver extends BroadcastReceiver {
    // Counters whose parity picks the branches below.
    private static int primaryCounter;
    private static int secondaryCounter = 1;
    private ChallengeActivity activity;

    FinishActivityReceiver(ChallengeActivity challengeActivity) {
        this.activity = challengeActivity;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        int counter = secondaryCounter;
        int i = counter & 0xf;
        // Equals counter + 15; from the initial 1 this stores 16 in primaryCounter.
        int i2 = i + (counter ^ 0xf | i);
        primaryCounter = i2 % 128;
        int i3 = i2 % 2;
        // The action is compared exactly, and any other action skips straight to the counter
        // update at the end.
        if ((intent.getAction().equals("finish_activity") ? 1 : 0) == 1) {
            int counter2 = secondaryCounter;
            int i4 = counter2 ^ 0x15;
            int i5 = (counter2 & 0x15) << 1;
            // The sum form of counter + 21; from 1 this is 22, which is even, so the first branch
            // runs.
            int i6 = ((i4 | i5) << 1) - (i5 ^ i4);
            primaryCounter = i6 % 128;
            if ((i6 % 2 != 0 ? 13 : 24) != 13) {
                // In both branches the session reset comes before finish().
                ChallengeSessionManager.getInstance(this.activity.getApplicationContext()).reset();
                this.activity.finish();
            } else {
                ChallengeSessionManager.getInstance(this.activity.getApplicationContext()).reset();
                this.activity.finish();
                try {
                    // Deliberately throws a NullPointerException.
                    ((FinishActivityReceiver) null).superHashCode();
                } catch (Throwable t) {
                    throw t;
                }
            }
        }
        // Adds 91 to primaryCounter.
        int i7 = primaryCounter + 92 - 1;
        secondaryCounter = i7 % 128;
        int i8 = i7 % 2;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
