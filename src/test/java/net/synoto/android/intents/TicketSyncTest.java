package net.synoto.android.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.DeviceIdentifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
        signIn(home, "jo@example.com", "letmein42");

        TreeSet<String> ids = new TreeSet<>();
        for (ContentNode v : ModelHolder.getInstance().getVouchers()) ids.add(v.getNodeId());
        assertEquals("[v1001, v1002, v1003, v1004, v1005]", ids.toString());
        assertTrue(ModelHolder.getInstance().getNode("v1002").getExpiry().after(new Date()));
        assertNotNull(ModelHolder.getInstance().getNode("v1002_barcode"));

        // the ticket page asks again every minute: only for what changed since the last reply, which is nothing
        click(click(home, "My tickets"), "Adult Single");
        int before = AppSession.server.voucherFetches.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> AppSession.server.voucherFetches.size() > before);
        Map<String, String> last = AppSession.server.voucherFetches.get(before);
        TreeSet<String> replied = new TreeSet<>();
        for (Map<String, String> f : AppSession.server.voucherFetches.subList(0, before)) replied.add(f.get("reply-timestamp").replace('T', ' ') + "Z");
        assertTrue(last.get("fromdt") + " not in " + replied, replied.contains(last.get("fromdt")));
        assertEquals("0", last.get("reply-vouchers"));
        assertNotNull(ModelHolder.getInstance().getNode("v1002"));
    }

    @Test
    public void aKeyTimestampTheServerDoesNotKnowOpensTheRecoveryDialog() {
        Activity home = AppSession.launch();
        signIn(home, "jo@example.com", "letmein42");
        // the stored key timestamp is not the one the server holds for this device (e.g. a restored backup)
        StorageHolder.getInstance().putString("SecurityTimeStamp", "20240101000000");

        AppSession.launch();

        Map<String, String> last = AppSession.server.voucherFetches.get(AppSession.server.voucherFetches.size() - 1);
        assertEquals("0", last.get("reply-vouchers"));
        assertEquals("Your tickets need to be recovered. Please sign in again.", dialogMessage());
    }

    // ---- the user's steps, shared by the ticket tests ----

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
        waitFor(() -> !StorageHolder.getInstance().getString("SecurityTimeStamp").isEmpty());
    }

    /** Signs in from the home page with the login form, and waits until the tickets have arrived. */
    public static void signIn(Activity home, String login, String password) {
        Activity form = click(home, "Sign in");
        List<EditText> fields = new ArrayList<>();
        edits(form.getWindow().getDecorView(), fields);
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        int fetches = AppSession.server.voucherFetches.size();
        click(form, "Sign in");
        waitFor(() -> AppSession.server.voucherFetches.size() >= fetches + 2);
    }

    /** Taps the view showing text as the user does and follows the screens that opens. */
    public static Activity click(Activity screen, String text) {
        View v = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " not shown", v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        return AppSession.follow(screen);
    }

    /** The shown view with that text, a button before a title of the same text. */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && clickable(v)) return v;
        return null;
    }

    private static boolean clickable(View v) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) if (v.hasOnClickListeners()) return true;
        return false;
    }

    private static void edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", d);
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper (server replies arrive on it) until the condition holds (at most 20 s), then 1 s more for the replies in flight. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000, settled = Long.MAX_VALUE;
        while (System.currentTimeMillis() < settled) {
            assertTrue("timed out", System.currentTimeMillis() < end || settled != Long.MAX_VALUE);
            shadowOf(Looper.getMainLooper()).idle();
            if (settled == Long.MAX_VALUE && condition.getAsBoolean()) settled = System.currentTimeMillis() + 1000;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
