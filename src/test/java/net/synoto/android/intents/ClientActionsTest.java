package net.synoto.android.intents;

import static net.synoto.android.render.Screens.open;
import static net.synoto.android.render.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.render.Screens;
import net.synoto.android.render.fragments.FormsTest;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.TicketUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J18: client-action tags on the server's reply take effect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class ClientActionsTest extends ServerTest {

    @Before
    public void setUp() {
        Screens.freshDevice();
        StorageHolder.getInstance().putBoolean("suppress_app_rating", true);
    }

    @Test
    public void backOneScreenAndClearTheFormsValues() {
        Activity form = FormsTest.contactForm();
        type(form, 0, "Ann");
        Activity again = open(form, "Start again");
        assertTrue(form.isFinishing());
        assertNotSame(form, again);
        assertEquals("contact", again.getIntent().getStringExtra("NodeID"));
        assertEquals("", AppData.getPreference("contact_name"));
        assertEquals("", Screens.textBox(again, 0).getText().toString());
    }

    @Test
    public void theServerSetsAFormValue() {
        StorageHolder.getInstance().putString("AuthHeader", TicketUtils.getHashKey("user42", "tok-7d1e"));   // as the app stores Jo's sign-in
        Activity form = FormsTest.contactForm();
        Activity filled = open(form, "Use my details");
        assertTrue(form.isFinishing());
        assertEquals("contact", filled.getIntent().getStringExtra("NodeID"));
        assertEquals("Jo Bloggs", AppData.getPreference("contact_name"));
        assertEquals("Jo Bloggs", Screens.textBox(filled, 0).getText().toString());
    }

    /** A reply that replaces the root: the screens before it close and its page is kept as the home page. */
    @Test
    public void aReplyReplacingTheRootBecomesTheHomePage() {
        Activity home = AppSession.launch();
        Activity more = open(home, "More");
        Activity region = open(more, "Change region");
        assertEquals("act_region", region.getIntent().getStringExtra("NodeID"));
        assertTrue(region.getIntent().getBooleanExtra("RootActivity", false));
        assertTrue(home.isFinishing() && more.isFinishing());
        assertEquals("act_region", StorageHolder.getInstance().getString("BrandContent"));
        assertTrue(Screens.shown(region), Screens.shown(region).contains("Tickets for the East region"));
    }

    /** Signed in with tickets, the server signs the user out: token, pages and tickets go, the home page opens anew. */
    @Test
    public void theServerSignsTheUserOutAndTheirTicketsGo() throws Exception {
        TicketSyncTest.freshInstall();
        Activity home = AppSession.launch();
        Screens.signIn(home, "jo@example.com", "letmein42");
        Activity summary = open(home, "Ticket summary");
        assertTrue(Screens.shown(summary), Screens.shown(summary).contains("Adult Single"));
        summary.finish();
        Screens.menu(home, DataCacheHolder.getInstance().getString("MyAccount"));
        Activity account = AppSession.follow(home);
        type(account, 0, "Jo");

        Activity signedOut = open(account, "Sign out of all devices");
        assertEquals("home", signedOut.getIntent().getStringExtra("NodeID"));
        assertTrue(home.isFinishing() && account.isFinishing());
        assertEquals("", StorageHolder.getInstance().getString("AuthHeader"));
        assertNull(ModelHolder.getInstance().getNode("account"));
        assertTrue(ModelHolder.getInstance().getVouchers().isEmpty());
        assertEquals("", AppData.getPreference("account_name"));
        assertEquals("You have been signed out", ShadowToast.getTextOfLatestToast());
        Activity prices = open(signedOut, "Ticket prices");
        assertTrue(Screens.shown(prices), Screens.shown(prices).contains("Tickets on this phone: 0"));
    }
}
