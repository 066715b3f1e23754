package net.synoto.android.render.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.util.Map;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.locator.AnalyticsTrackerHolder;
import net.synoto.android.locator.ImageCacheHolder;
import net.synoto.android.locator.LocationHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.render.Screens;
import net.synoto.android.util.TicketUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J19: a page's PrefetchImages are fetched from the crop host and their nine-patch chunks cached; its analytics
 * tag reaches the tracker; the device ids are sent at start (ExpiryTest covers resending expiries on a network change).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the nine-patch chunk for real
public class BackgroundTest extends ServerTest {

    /** As in a fresh process: the foreground watcher follows this application's activities (statics outlive a test). */
    @Before
    public void freshForegroundWatcher() throws Exception {
        // The listener is static. Clearing it by reflection makes the next getLifecycleListener
        // call start from nothing, as in a new process.
        Field watcher = LocationHolder.class.getDeclaredField("lifecycleListener");
        watcher.setAccessible(true);
        watcher.set(null, null);
        LocationHolder.getLifecycleListener();
    }

    @Test
    public void backgroundWorkReachesTheServerAndTracker() throws Exception {
        // SENT is static; it is cleared so the indexes below refer only to this test.
        Tracker.SENT.clear();
        Activity home = AppSession.launch();
        // sent once the application starts
        Screens.idleUntil(() -> !AppSession.server.deviceIds.isEmpty());
        // Only the latest set of ids is checked.
        Map<String, String> ids = AppSession.server.deviceIds.get(AppSession.server.deviceIds.size() - 1);
        assertTrue(ids.toString(), ids.containsKey("idfa") && !ids.get("appsflyerdeviceid").isEmpty());

        Screens.open(home, "Ticket prices");
        // "&cd" is the analytics screen-name field; "&ea" below is the event action.
        assertEquals("Prices", Tracker.SENT.get(Tracker.SENT.size() - 1).get("&cd"));

        // the phone runs the service the page started
        Intent prefetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The page only starts the service. Robolectric does not run it, so the test builds and
        // starts it itself.
        assertEquals(PrefetchImageService.class.getName(), prefetch.getComponent().getClassName());
        Robolectric.buildService(PrefetchImageService.class, prefetch).create().startCommand(0, 1);
        // the crop host (this machine, by setting) is asked for the image
        Screens.idleUntil(() -> AppSession.server.requests.contains("cropthumb"));
        // and the image's nine-patch chunk is cached under its url
        String key = TicketUtils.md5Hex(AppSession.server.baseUrl() + "img/ticket_bg.9.png") + ".png";
        Screens.idleUntil(() -> ImageCacheHolder.getInstance().hasNinePatch(key));
    }

    @Test
    public void anEventWhoseCustomMetricTagHasNoIndexIsStillSent() {
        Tracker.SENT.clear();
        ContentNode page = new ContentNode();
        // The custom metric tag has no index, yet the event must still reach the tracker.
        page.setTag("GoogleAnalyticsJson", "{\"Analytics.Type\":\"Event\",\"Analytics.Action\":\"Open\",\"Analytics.CustomMetric\":\"2\"}");
        AnalyticsTrackerHolder.getInstance().track(page);
        assertEquals("Open", Tracker.SENT.get(0).get("&ea"));
    }
}
