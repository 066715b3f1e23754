/*
 * Robolectric tests of how the app hands links to browsers, other apps and the share sheet, and of
 * when it asks for a rating. Each test launches the app through AppSession and taps texts with the
 * Screens helpers. It then reads the intents that the shadow application recorded as started.
 * Rating behaviour is driven by StorageHolder values: the tests seed the first-launch timestamp
 * and the launch counter before launching, then check whether a dialog shows and how the counter
 * moved. Tests that expect outside apps switch activity checking off, because with checking on an
 * intent that no app takes throws.
 */
package net.synoto.android.render;

import static net.synoto.android.render.Screens.open;
import static net.synoto.android.render.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.locator.StorageHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;

/** J4: web links, links to other apps, the share chooser and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class LinksTest extends ServerTest {

    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000, used to set the first-launch timestamp back by
     * whole days.
     */
    static final long DAY = 86400000L;

    /**
     * Each test starts with the cache, preferences, rating keys and activity stack cleared, so a
     * counter or suppress flag left by an earlier test cannot change whether a prompt shows.
     */
    @Before
    public void setUp() {
        Screens.freshDevice();
    }

    /**
     * The shadow of the application, whose queue of started intents the tests drain one at a time
     * with getNextStartedActivity.
     */
    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void webLinksOpenTheBrowserOrTheInAppViewAndAppLinksFallBackToTheirAndroidLink() {
        // Set before launch so that no rating prompt is shown over the pages tapped below.
        StorageHolder.getInstance().putBoolean("suppress_app_rating", true);
        Activity home = AppSession.launch();
        Activity more = open(home, "More");

        Screens.checkActivities(false); // the device has a browser and other apps
        tap(more, "Timetables");
        // getNextStartedActivity removes the intent from the queue, so the null asserted after it
        // proves the tap started exactly one activity.
        Intent browser = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://timetables.example/", browser.getDataString());
        assertNull("opened twice", app().getNextStartedActivity());

        // Unlike the timetables link, this one opens inside the app: the intent targets
        // WebViewActivity and carries the address in the Uri extra rather than as intent data.
        tap(more, "Service status");
        Intent web = app().getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://status.example/", web.getStringExtra("Uri"));

        tap(more, "Journey planner");
        // Only the data string is checked here, not the action or the target.
        assertEquals("planner://open", app().getNextStartedActivity().getDataString());
    }

    @Test
    public void aShareablePageOpensTheChooserWithItsLink() {
        StorageHolder.getInstance().putBoolean("suppress_app_rating", true);
        Activity home = AppSession.launch();
        Activity more = open(home, "More");
        // click performs the tap without running the looper, so activity checking can be switched
        // off before the reply that builds the chooser is handled; idleUntil then runs the looper
        // until an intent has been started.
        Screens.click(more, "Tell a friend");
        Screens.checkActivities(false); // the reply's chooser: the device always has one
        Screens.idleUntil(() -> app().peekNextStartedActivity() != null);
        Intent chooser = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and the shared link travels in
        // EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://tickets.example/app", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theRatingPromptComesFiveDaysAfterTheFirstLaunchOnEveryFifthLaunch() {
        // Six days back is past the five-day mark and the counter stands at 5, so this launch is
        // expected to show the prompt.
        StorageHolder.getInstance().putLong("app_first_launch_timestamp", System.currentTimeMillis() - 6 * DAY);
        StorageHolder.getInstance().putInt("app_rate_launch_counter", 5);
        Activity home = AppSession.launch();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt != null && prompt.isShowing());
        // The launch counts itself even when it prompts, taking the counter from 5 to 6.
        assertEquals(6, StorageHolder.getInstance().getInt("app_rate_launch_counter"));

        // The expected store address is built from the launched activity's package name rather
        // than written out.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + home.getPackageName()));
        Screens.checkActivities(false);
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle runs the looper until no server request is in flight, so the click has been fully
        // handled before the started intent is read.
        Screens.settle();
        assertEquals(market.getData(), app().getNextStartedActivity().getData());
        // Accepting the prompt sets the suppress key, the same key the link tests set to keep the
        // prompt away.
        assertTrue(StorageHolder.getInstance().getBoolean("suppress_app_rating"));
    }

    @Test
    public void noRatingPromptBeforeFiveDaysNorBetweenTheFifthLaunches() {
        // Four days is under the mark: no dialog shows and the counter stays at 5, so a launch
        // this early is not counted.
        StorageHolder.getInstance().putLong("app_first_launch_timestamp", System.currentTimeMillis() - 4 * DAY);
        StorageHolder.getInstance().putInt("app_rate_launch_counter", 5);
        AppSession.launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(5, StorageHolder.getInstance().getInt("app_rate_launch_counter"));

        // Past the mark but with the counter at 3, the launch counts up to 4 without a prompt, so
        // the prompt needs both the age and the right count.
        StorageHolder.getInstance().putLong("app_first_launch_timestamp", System.currentTimeMillis() - 6 * DAY);
        StorageHolder.getInstance().putInt("app_rate_launch_counter", 3);
        AppSession.launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(4, StorageHolder.getInstance().getInt("app_rate_launch_counter"));
    }
}
