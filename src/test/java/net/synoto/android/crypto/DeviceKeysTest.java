package net.synoto.android.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.bridge.ScriptBridge;
import net.synoto.android.intents.TicketSyncTest;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.render.Screens;
import net.synoto.android.util.DeviceIdentifier;
import net.synoto.lothianbuses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J14: the device key pair, its registration, tickets encrypted for it, and key recovery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class DeviceKeysTest extends ServerTest {

    @Before
    public void firstStart() throws Exception {
        TicketSyncTest.freshInstall();
    }

    @Test
    public void theRegisteredKeyOpensTheTicketEncryptedForIt() throws Exception {
        String device = DeviceIdentifier.getDeviceId();
        assertEquals(publicKey(), AppSession.server.publicKeys.get(device).replaceAll("\\s", ""));
        assertEquals(AppSession.server.keyTimeStamps.get(device), StorageHolder.getInstance().getString("SecurityTimeStamp"));

        Activity ticket = openWeekTicket();

        assertEquals("TKT1004-WEEK-7731", new ScriptBridge().evaluateString("ticketCode"));
        assertTrue(codeShown(ticket.getWindow().getDecorView()));
    }

    @Test
    public void aRestartKeepsTheDeviceIdAndKey() throws Exception {
        String key = publicKey();
        Screens.settle(); // the start's key registration and the voucher fetch that follows it are answered
        int registrations = AppSession.server.requests.size();
        java.lang.reflect.Field id = DeviceIdentifier.class.getDeclaredField("deviceId");
        id.setAccessible(true);
        id.set(null, ""); // a new process: nothing in memory

        DeviceIdentifier.initDeviceId();

        assertEquals("5e1f0a7c3b9d2e64", DeviceIdentifier.getDeviceId());
        assertEquals(key, publicKey());
        assertEquals(registrations, AppSession.server.requests.size());
    }

    @Test
    public void anotherKeyGivesNoCodeAndTheRecoveryDialog() throws Exception {
        Activity home = AppSession.launch();
        Screens.signIn(home, "jo@example.com", "letmein42");
        new KeyManager(AppContextHolder.getContext()).renewKey(); // not the key the server encrypted for

        Activity ticket = Screens.open(Screens.open(home, "My tickets"), "Adult Week Ticket");

        assertFalse(codeShown(ticket.getWindow().getDecorView()));
        assertEquals("Your tickets need to be recovered. Please sign in again.", Screens.dialogMessage());
    }

    @Test
    public void signingInWithOutdatedKeysRecoversThemAndTheTicket() throws Exception {
        String oldKey = publicKey();
        StorageHolder.getInstance().putString("SecurityTimeStamp", "20240101000000"); // the server holds another one

        Activity ticket = openWeekTicket();

        String device = DeviceIdentifier.getDeviceId();
        assertNotEquals(oldKey, publicKey());
        assertEquals(publicKey(), AppSession.server.publicKeys.get(device).replaceAll("\\s", ""));
        assertEquals(AppSession.server.keyTimeStamps.get(device), StorageHolder.getInstance().getString("SecurityTimeStamp"));
        assertEquals("TKT1004-WEEK-7731", new ScriptBridge().evaluateString("ticketCode"));
        assertTrue(codeShown(ticket.getWindow().getDecorView()));
    }

    private static Activity openWeekTicket() {
        Activity home = AppSession.launch();
        Screens.signIn(home, "jo@example.com", "letmein42");
        return Screens.open(Screens.open(home, "My tickets"), "Adult Week Ticket");
    }

    /** Whether the ticket page shows a rendered barcode. */
    private static boolean codeShown(View v) {
        if (!v.isShown()) return false;
        if (v.getId() == R.id.imgVoucherCode) return ((ImageView) v).getDrawable() != null;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (codeShown(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    private static String publicKey() throws Exception {
        KeyManager keys = new KeyManager(AppContextHolder.getContext());
        keys.initialise();
        return keys.getPublicKeyBase64().replaceAll("\\s", "");
    }
}
