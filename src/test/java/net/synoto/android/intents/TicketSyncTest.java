package net.synoto.android.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.render.Screens;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.DeviceIdentifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J9: after sign-in the user's tickets come into the node cache, later fetches ask only for changes, a key timestamp error asks for recovery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class TicketSyncTest extends ServerTest {

    @Before
    public void firstStart() throws Exception {
        freshInstall();
    }

    @Test
    public void signInBringsTheTicketsAndLaterFetchesAskForChangesOnly() {
        Activity home = AppSession.launch();
        Screens.signIn(home, "jo@example.com", "letmein42");

        TreeSet<String> ids = new TreeSet<>();
        for (ContentNode v : ModelHolder.getInstance().getVouchers()) ids.add(v.getNodeId());
        assertEquals("[v1001, v1002, v1003, v1004, v1005]", ids.toString());
        assertTrue(ModelHolder.getInstance().getNode("v1002").getExpiry().after(new Date()));
        assertNotNull(ModelHolder.getInstance().getNode("v1002_barcode"));

        // the ticket page asks again every minute: only for what changed since the last reply, which is nothing
        Screens.open(Screens.open(home, "My tickets"), "Adult Single");
        int before = AppSession.server.voucherFetches.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Screens.idleUntil(() -> AppSession.server.voucherFetches.size() > before);
        Screens.settle();
        Map<String, String> last = AppSession.server.voucherFetches.get(before);
        TreeSet<String> replied = new TreeSet<>();
        for (Map<String, String> f : AppSession.server.voucherFetches.subList(0, before)) replied.add(f.get("reply-timestamp").replace('T', ' ') + "Z");
        assertTrue(last.get("fromdt") + " not in " + replied, replied.contains(last.get("fromdt")));
        assertEquals("0", last.get("reply-vouchers"));
        assertNotNull(ModelHolder.getInstance().getNode("v1002"));
        // with the key timestamp, and the tickets not yet expired
        assertEquals(StorageHolder.getInstance().getString("SecurityTimeStamp"), last.get("TimeStamp"));
        assertEquals("v1001, v1002, v1004", last.get("unexpiredvoucherids"));   // v1003 expired, v1005 timed out

        // a reply with no vouchers links nothing
        ModelHolder.getInstance().updateVouchers(new java.util.ArrayList<>(), true);
        assertEquals(5, ModelHolder.getInstance().getVouchers().size());
    }

    @Test
    public void aKeyTimestampTheServerDoesNotKnowOpensTheRecoveryDialog() {
        Screens.signIn(AppSession.launch(), "jo@example.com", "letmein42");
        // the stored key timestamp is not the one the server holds for this device (e.g. a restored backup)
        StorageHolder.getInstance().putString("SecurityTimeStamp", "20240101000000");

        AppSession.launch();

        Map<String, String> last = AppSession.server.voucherFetches.get(AppSession.server.voucherFetches.size() - 1);
        assertEquals("0", last.get("reply-vouchers"));
        assertEquals("Your tickets need to be recovered. Please sign in again.", Screens.dialogMessage());
    }

    /** A first start of the app on this phone: no device id kept yet, so the app makes and registers its key. */
    public static void freshInstall() throws Exception {
        // this test's phone: its own preferences (the holder was made for an earlier test's application) and no device id yet
        java.lang.reflect.Field prefs = net.synoto.android.locator.StorageHolder.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        java.lang.reflect.Field id = DeviceIdentifier.class.getDeclaredField("deviceId");
        id.setAccessible(true);
        id.set(null, "");
        for (String key : new String[]{"DeviceID", "AuthHeader", "SecurityTimeStamp"}) StorageHolder.getInstance().remove(key);
        ModelHolder.getInstance().removeVouchers();
        AppData.setLastUpdate(new Date(0));
        AppData.getLastSyncTimes().clear();
        AppData.getSearchHistory().clear();
        DeviceIdentifier.initDeviceId();
        Screens.idleUntil(() -> !StorageHolder.getInstance().getString("SecurityTimeStamp").isEmpty());
    }
}
