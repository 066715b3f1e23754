package net.synoto.android.render;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.synoto.android.AppSession;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.render.fragments.BaseCellFragment;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on the screens the app draws: tap a text, type into a box, sign in, wait for the app. */
public class Screens {

    /**
     * Maps a cell's click listener to the wall-clock time of its last tap. The keys are weak so
     * that cells of closed screens can still be collected.
     */
    private static final Map<Object, Long> cellTappedAt = new WeakHashMap<>();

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
        // Two taps: "More" on the start page, then the link on the page that opens.
        return open(open(AppSession.launch(), "More"), link);
    }

    /** Signs in from the home page's "Sign in" with the login form, as a user does, and waits for the app's replies. */
    public static void signIn(Activity home, String login, String password) {
        Activity form = open(home, "Sign in");
        type(form, 0, login);
        type(form, 1, password);
        // The button shares the form's "Sign in" text. find returns the last visible match, which
        // is the button and not the toolbar title.
        open(form, "Sign in");
    }

    /** Opens "My tickets", the wallet tab given (0 active, 1 available, 2 expired) and the ticket named on that tab. */
    public static Activity openTicket(Activity home, int tab, String name) {
        Activity wallet = open(home, "My tickets");
        tap(walletTab(wallet, tab), name);
        // The tap was on a tab view and not on an activity, so the app is followed from the
        // wallet.
        return AppSession.follow(wallet);
    }

    /** The wallet's tab at this position, once the user has swiped to it. */
    public static View walletTab(Activity wallet, int position) {
        ViewPager pager = wallet.findViewById(R.id.ticket_pager);
        // False means no smooth scroll, so no animation is left to run out.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // the pager lays the tab out
        return ((FragmentTabsAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** Taps the text shown and follows the screens that opens; the screen the app lands on. */
    public static Activity open(Activity screen, String text) {
        tap(screen, text);
        return AppSession.follow(screen);
    }

    /** Taps the text shown, as a finger would, and lets the app handle it. */
    public static void tap(Activity screen, String text) {
        tap(screen.getWindow().getDecorView(), text);
    }

    /** Taps the text shown under this view, as a finger would, and lets the app handle it. */
    public static void tap(View root, String text) {
        click(root, text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tap alone, before the app's looper runs on: the view that handles taps on the text. */
    public static void click(Activity screen, String text) {
        click(screen.getWindow().getDecorView(), text);
    }

    private static void click(View root, String text) {
        View v = find(root, text);
        assertTrue(text + " not shown:\n" + AppSession.viewTree(root, ""), v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // a cell drops a tap that comes within half a second (on the wall clock) of its last one: a user waits
        Object cell = shadowOf(v).getOnClickListener();
        // Example: last tap at 1000 and now 1300 gives 1000 + 600 - 1300 = 300 ms to wait. 600
        // keeps 100 ms clear of the cell's half second. A cell never tapped gets 0, so the wait is
        // far negative and there is no pause.
        long wait = cellTappedAt.getOrDefault(cell, 0L) + 600 - System.currentTimeMillis();
        if (cell instanceof BaseCellFragment && wait > 0) pause(wait);
        v.performClick();
        // Recorded after the click, so the next wait counts from when this tap was handled.
        if (cell instanceof BaseCellFragment) cellTappedAt.put(cell, System.currentTimeMillis());
    }

    /** The last visible view showing this text (page cells come after the toolbar's title). */
    public static View find(View v, String text) {
        // An invisible or gone view hides its whole subtree, so none of its children are searched.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                // Children are searched last to first, before the view itself, so the match drawn
                // last wins.
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        return null;
    }

    /** Types into the page's n-th text box (0 = the first), as a keyboard would. */
    public static EditText type(Activity screen, int n, String text) {
        EditText box = textBox(screen, n);
        // Focus comes first, as a keyboard types into the focused box. The idle then runs whatever
        // the text watchers posted.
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
        // Fails with the view tree unless there are at least n + 1 matches.
        assertTrue(n + " " + kind.getSimpleName() + "?\n" + AppSession.viewTree(root, ""), found.size() > n);
        return found.get(n);
    }

    private static <T extends View> void all(View v, Class<T> kind, java.util.List<T> out) {
        // Parents are added before their children and children in order, which gives drawing
        // order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (kind.isInstance(v)) out.add(kind.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), kind, out);
    }

    /** The message of the dialog on show. */
    public static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails both when no dialog was ever made and when the latest one has been dismissed.
        assertTrue("no dialog shown", d != null && d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The options menu the page makes, and a tap on its item with this title. */
    public static void menu(Activity page, String title) {
        // A menu that no toolbar holds. The page fills it as the system would, and the item's
        // handler is called directly.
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
        return AppSession.viewTree(a.getWindow().getDecorView(), "");
    }

    /** Runs the main looper (server replies arrive on it) until the condition holds; fails after 20 s. */
    public static void idleUntil(BooleanSupplier done) {
        // Wall-clock time. Server replies come from another thread in real time, which the
        // looper's idle does not advance.
        long failSafe = System.currentTimeMillis() + 20000;
        // The looper runs once before the first check, so a condition met by the tasks already
        // queued costs no sleep.
        for (shadowOf(Looper.getMainLooper()).idle(); !done.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("timed out", System.currentTimeMillis() < failSafe);
            pause(10);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test instead of returning early.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the app has no request in flight: each one answered and its reply handled. */
    public static void settle() {
        idleUntil(() -> AppSession.requestsInFlight() == 0);
    }

    /** Waits until the app has asked the server more than the count given and the replies are handled. */
    public static void awaitRequests(int count) {
        // Strictly more: awaitRequests(n) waits for the (n + 1)-th request.
        idleUntil(() -> AppSession.server.requests.size() > count);
        settle();
    }
}
