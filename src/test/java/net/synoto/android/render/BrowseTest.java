package net.synoto.android.render;

import static net.synoto.android.render.Screens.shown;
import static net.synoto.android.render.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.locator.StorageHolder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J2: taps on the pages the server sends open the next page, drawn by the node types' fragments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class BrowseTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppSession.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppSession.stopServer();
    }

    @Before
    public void setUp() {
        Screens.freshDevice();
    }

    @Test
    public void aTapOpensTheServersPageAndTheCachedPageOpensWithoutARequest() {
        Activity home = AppSession.launch();
        tap(home, "More");
        Activity more = AppSession.follow(home);
        assertEquals("more", more.getIntent().getStringExtra("NodeID"));
        String page = shown(more);
        for (String s : new String[]{"Service updates", "Guest offers", "Contact centre", "Phone", "0131 555 6363", "Timetables"})
            assertTrue(s + " missing:\n" + page, page.contains(s));
        // hidden rules: Hide=1, HideIfFalse (any value), HideIfLoggedOut while signed out
        for (String s : new String[]{"Hidden note", "Night bus notice", "Members' offers"})
            assertFalse(s + " shown:\n" + page, page.contains(s));
        // pinned to the top row, out of the scrolled list
        assertTrue(Screens.find(more.findViewById(net.synoto.lothianbuses.R.id.layoutPinToTopRow), "Service updates") != null);

        int asked = AppSession.server.requests.size();
        more.finish();
        tap(home, "More");
        Activity again = AppSession.follow(home);
        assertEquals("more", again.getIntent().getStringExtra("NodeID"));
        assertEquals(asked, AppSession.server.requests.size());
    }

    @Test
    public void aPartLinkFetchesItsPageAndTicketLinksNeedASignIn() {
        Activity home = AppSession.launch();
        tap(home, "Fares and zones");
        Activity info = AppSession.follow(home);
        assertEquals("info", info.getIntent().getStringExtra("NodeID"));
        assertTrue(AppSession.server.requests.contains("Clients/Demo/Info"));
        assertTrue(shown(info).contains("5.00"));

        // internal://tickets_availablelist: nothing while signed out
        tap(home, "My tickets");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signedInUsersSeeTheirRowsAndTicketLinksOpenTheWallet() {
        StorageHolder.getInstance().putString("AuthHeader", "tok-7d1e");
        Activity home = AppSession.launch();
        tap(home, "My tickets");
        Intent wallet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TicketMainActivity.class.getName(), wallet.getComponent().getClassName());
        assertEquals("available", wallet.getStringExtra("DEFAULT_TAB"));

        tap(home, "More");
        String page = shown(AppSession.follow(home));
        assertTrue(page, page.contains("Members' offers"));
        assertFalse(page, page.contains("Guest offers"));
    }
}
