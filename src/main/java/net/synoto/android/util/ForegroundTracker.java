/*
 * Tracks whether the app as a whole is in the foreground by listening to every activity's resume
 * and pause. A pause does not count at once. It schedules a check 500 ms later, and a resume
 * inside that window cancels it, so moving from one activity to the next fires no events.
 * Listeners hear only real changes: foreground once on the first resume after background, and
 * background once when the delayed check still finds the app paused.
 */
package net.synoto.android.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * inForeground is the reported state. paused records whether the most recent callback was a
     * pause, and the delayed check reads it.
     */
    private boolean inForeground = false, paused = true;

    /**
     * Handler() binds to the looper of the thread that builds this object, so the object must be
     * built on a thread with a looper. The delayed checks then run on that same thread.
     */
    private Handler handler = new Handler();

    /**
     * A copy-on-write list lets listeners be added or removed while the loops below iterate over
     * it.
     */
    private List<Listener> listeners = new CopyOnWriteArrayList<>();

    private Runnable pendingPause;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    public void register(Application application) {
        // Until this is called, no lifecycle callbacks arrive and the state stays background.
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isBackground() {
        return !inForeground;
    }

    public boolean isForeground() {
        return inForeground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !inForeground;
        inForeground = true;

        if (pendingPause != null) {
            // Cancelling the pending check is what drops the background event when one activity
            // pauses and another resumes.
            handler.removeCallbacks(pendingPause);
        }

        // Only a change from background to foreground notifies. A listener that throws is logged,
        // and the remaining listeners still run.
        if (wasBackground) {
            for (Listener l : listeners) {
                try {
                    l.onBecameForeground();
                } catch (Exception e) {
                    timber.log.Timber.e(e, "Listener threw exception!");
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        if (pendingPause != null) {
            handler.removeCallbacks(pendingPause);
        }

        // Each pause replaces the earlier pending check, so only the latest pause is judged.
        handler.postDelayed(pendingPause = new Runnable() {
            @Override
            public void run() {
                // Both flags are needed. A resume inside the 500 ms sets paused back to false, and
                // an app already in the background fires nothing again.
                if (inForeground && paused) {
                    inForeground = false;
                    for (Listener l : listeners) {
                        try {
                            l.onBecameBackground();
                        } catch (Exception e) {
                            timber.log.Timber.e(e, "Listener threw exception!");
                        }
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public boolean isAppInForeground() {
        return isForeground();
    }
}
