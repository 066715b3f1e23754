package com.solretix.a;

import android.content.Context;

/**
 * Holds the state of the challenge in progress, one per application. The screen starts it when it
 * opens; cancelling or the finish_activity broadcast resets it.
 */
final class ChallengeSessionManager {
    private static ChallengeSessionManager instance;
    boolean active;

    /**
     * The context is neither used nor stored; every caller gets the same instance.
     */
    static synchronized ChallengeSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChallengeSessionManager();
        }
        return instance;
    }

    void start() {
        this.active = true;
    }

    void reset() {
        this.active = false;
    }
}
