package net.synoto.android.render;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import net.synoto.android.AppSession;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.storage.AppData;

import org.robolectric.RuntimeEnvironment;

/** What a user does on the screens the app draws: tap a text, type into a box, wait for the app. */
public class Screens {

    /**
     * A fresh start: no pages cached, no form values, no screens, from earlier tests of this JVM; and device
     * behaviour: an intent no app takes throws ActivityNotFoundException (part:// links rely on it).
     */
    public static void freshDevice() {
        ModelHolder.getInstance().clearDb();
        AppData.clearPreferences();
        AppData.setReturnToRoot(false);
        AppData.getActivityStack().clear();
        for (String key : new String[]{"AuthHeader", "suppress_app_rating", "app_rate_launch_counter", "BrandContent"})
            StorageHolder.getInstance().remove(key);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** Whether starting an intent no app takes throws, as on a device (off: every intent is taken, for browser, market, chooser). */
    public static void checkActivities(boolean check) {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(check);
    }

    /** From the start, the page that the link with this text on the "More" page opens. */
    public static Activity fromMore(String link) {
        Activity home = AppSession.launch();
        tap(home, "More");
        Activity more = AppSession.follow(home);
        tap(more, link);
        return AppSession.follow(more);
    }

    /** Clicks the view that handles taps on the text shown, as a finger would. */
    public static void tap(Activity screen, String text) {
        click(screen, text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tap alone, before the app's looper runs on. */
    public static void click(Activity screen, String text) {
        View v = find(screen.getWindow().getDecorView(), text);
        assertTrue(text + " not shown:\n" + shown(screen), v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The last visible view showing this text (page cells come after the toolbar's title). */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        return null;
    }

    /** Types into the page's n-th text box (0 = the first), as a keyboard would. */
    public static EditText type(Activity screen, int n, String text) {
        EditText box = textBox(screen, n);
        box.requestFocus();
        box.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        return box;
    }

    /** The page's n-th visible text box. */
    public static EditText textBox(Activity screen, int n) {
        return nth(screen, EditText.class, n);
    }

    /** The page's n-th visible view of a kind (0 = the first), in drawing order. */
    public static <T extends View> T nth(Activity screen, Class<T> kind, int n) {
        return nth(screen.getWindow().getDecorView(), kind, n);
    }

    /** The n-th visible view of a kind under this one, as in a dialog. */
    public static <T extends View> T nth(View root, Class<T> kind, int n) {
        java.util.List<T> found = new java.util.ArrayList<>();
        all(root, kind, found);
        assertTrue(n + " " + kind.getSimpleName() + "?\n" + AppSession.viewTree(root, ""), found.size() > n);
        return found.get(n);
    }

    private static <T extends View> void all(View v, Class<T> kind, java.util.List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (kind.isInstance(v)) out.add(kind.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), kind, out);
    }

    /** The message of the dialog on show. */
    public static String dialogMessage() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        assertTrue("no dialog", !shown.isEmpty());
        android.app.Dialog d = shown.get(shown.size() - 1);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The options menu the page makes, and a tap on its item with this title. */
    public static void menu(Activity page, String title) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                page.onOptionsItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    public static String shown(Activity a) {
        View d = a.getWindow().getDecorView();
        return AppSession.viewTree(a.getWindow().getDecorView(), "");
    }

    /** Runs the main looper (server replies arrive on it) until the condition holds; false after 10 s. */
    public static boolean idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Waits until the app has asked the server more than the count given, then lets the reply be handled. */
    public static void awaitRequests(int count) {
        assertTrue("no request after " + AppSession.server.requests, idleUntil(() -> AppSession.server.requests.size() > count));
        idleFor(1500);
    }

    /** Runs the main looper for a while, as the app keeps going. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }
}
