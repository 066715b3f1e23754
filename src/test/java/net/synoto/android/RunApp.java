package net.synoto.android;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Starts the app: runs AppSession (content server + the app from its launcher, in a Robolectric sandbox). */
public class RunApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppSession.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.out.println(result.wasSuccessful() ? "[app] OK" : "[app] FAILED");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
