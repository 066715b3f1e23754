package net.synoto.android.render;

import static net.synoto.android.render.Screens.open;
import static net.synoto.android.render.Screens.shown;
import static net.synoto.android.render.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.util.TicketUtils;
import net.synoto.lothianbuses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J2: taps on the pages the server sends open the next page, drawn by the node types' fragments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class BrowseTest extends ServerTest {

    @Before
    public void setUp() {
        Screens.freshDevice();
    }

    @Test
    public void aTapOpensTheServersPageAndTheCachedPageOpensWithoutARequest() {
        Activity home = AppSession.launch();
        Activity more = open(home, "More");
        assertEquals("more", more.getIntent().getStringExtra("NodeID"));
        String page = shown(more);
        for (String s : new String[]{"Service updates", "Guest offers", "Contact centre", "Phone", "01632 960418", "Timetables"})
            assertTrue(s + " missing:\n" + page, page.contains(s));
        // hidden rules: Hide=1, HideIfFalse (any value), HideIfLoggedOut while signed out
        for (String s : new String[]{"Hidden note", "Night bus notice", "Members' offers"})
            assertFalse(s + " shown:\n" + page, page.contains(s));
        // pinned to the top row, out of the scrolled list
        assertTrue(Screens.find(more.findViewById(net.synoto.lothianbuses.R.id.layoutPinToTopRow), "Service updates") != null);

        // Requests are counted before reopening. An equal count afterwards shows the cached page
        // was used.
        int asked = AppSession.server.requests.size();
        more.finish();
        Activity again = open(home, "More");
        assertEquals("more", again.getIntent().getStringExtra("NodeID"));
        assertEquals(asked, AppSession.server.requests.size());
    }

    @Test
    public void aPartLinkFetchesItsPageAndTicketLinksNeedASignIn() {
        Activity home = AppSession.launch();
        Activity info = open(home, "Fares and zones");
        assertEquals("info", info.getIntent().getStringExtra("NodeID"));
        // The part link's page is fetched from the server when it is opened.
        assertTrue(AppSession.server.requests.contains("Clients/Demo/Info"));
        assertTrue(shown(info).contains("5.00"));

        // internal://tickets_availablelist: nothing while signed out
        tap(home, "My tickets");
        // No screen is started, because the ticket link needs a sign-in.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signedInUsersSeeTheirRowsAndTicketLinksOpenTheWallet() {
        // Stored before launch so the home page is drawn for a signed-in user.
        StorageHolder.getInstance().putString("AuthHeader", TicketUtils.getHashKey("user42", "tok-7d1e"));   // as the app stores Jo's sign-in
        Activity home = AppSession.launch();
        tap(home, "My tickets");
        Intent wallet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TicketMainActivity.class.getName(), wallet.getComponent().getClassName());
        // "available" comes from the link's tickets_availablelist target.
        assertEquals("available", wallet.getStringExtra("DEFAULT_TAB"));

        tap(home, "More");
        String page = shown(AppSession.follow(home));
        // When signed in, the members' row shows and the guest row is hidden.
        assertTrue(page, page.contains("Members' offers"));
        assertFalse(page, page.contains("Guest offers"));
    }

    /** A page shown as a bottom sheet: the first time it is fetched and drawn in place, then, cached, it opens as a screen of its own. */
    @Test
    public void aBottomSheetPageOpensWithItsCells() {
        Activity home = AppSession.launch();
        // The first open fetches the sheet and draws it in place. Only the second open, with the
        // page cached, returns the sheet's own screen.
        open(open(home, "More"), "Night fares");
        Activity sheet = open(open(home, "More"), "Night fares");
        assertEquals("more_night", sheet.getIntent().getStringExtra("NodeID"));
        assertTrue(shown(sheet), shown(sheet).contains("\"Night singles cost 3.00\""));
    }

    /** A help page's collapsible set, tabs, linked image and side drawer each do their part. */
    @Test
    public void collapsiblesTabsImagesAndTheDrawerLeadOn() {
        Activity help = Screens.fromMore("Travel help");
        assertTrue(shown(help), shown(help).contains("Every bus has a ramp"));
        tap(help, "Step-free travel");
        // Tapping the section's header collapses it and hides its text.
        assertFalse(shown(help), shown(help).contains("Every bus has a ramp"));

        ((TabLayout) help.findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        // Tab indexes start at 0, so the second tab is 1.
        assertEquals(1, ((ViewPager) help.findViewById(R.id.view_pager)).getCurrentItem());
        tap(help, "Night bus routes");
        assertTrue(shown(AppSession.follow(help)).contains("Night routes X1 and X2 run all night"));

        ArrayList<View> image = new ArrayList<>();
        help.getWindow().getDecorView().findViewsWithText(image, "Route map", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View map = image.get(0);
        while (!map.hasOnClickListeners()) map = (View) map.getParent();
        map.performClick();
        assertTrue(shown(AppSession.follow(help)).contains("Routes A to F across the town"));

        ((DrawerLayout) help.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false); // as the toolbar's menu button does
        // Lets the drawer settle open before its row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tap(help, "Lost property");
        assertTrue(shown(AppSession.follow(help)).contains("Collect lost items at Kestrel Square"));
    }

    /** A shared style may name a font the app does not bundle: its label shows without it. */
    @Test
    public void aLabelShowsWhenItsStylesFontIsNotBundled() {
        Activity more = open(AppSession.launch(), "More");
        // This changes the shared cached style, so every page that uses "cell" then asks for this
        // font, which is not bundled.
        StyleCacheHolder.getInstance().findStyle("cell").titleFontName = "Signage-Light";
        assertTrue(shown(open(more, "Terms of use")).contains("\"Tickets are valid on Demo buses only.\""));
    }
}
