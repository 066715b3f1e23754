/*
 * Robolectric tests of page refresh. A page is refreshed in one of two ways: by calling the
 * SwipeRefreshLayout's own listener, or by selecting item 20 from a RoboMenu that the page fills
 * itself. The fake server's request log then shows whether a fetch went out. The swipe test
 * compares the view that shows a given text before and after the refresh, to prove the page was
 * rebuilt and not left as it was. The second test checks that the terms page disables both ways of
 * refreshing, and that on the login page a pull sends nothing and the spinner is turned off again.
 */
package net.synoto.android.render;

import static net.synoto.android.render.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.List;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.lothianbuses.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/** J3: pulling down or the menu's Refresh fetches the page again and redraws it; some pages don't refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class RefreshTest extends ServerTest {

    /**
     * Clears cached pages, preferences and the activity stack before each test, so pages cached by
     * earlier tests do not stand in for fresh fetches.
     */
    @Before
    public void setUp() {
        Screens.freshDevice();
    }

    /** The pull-down gesture's end: the layout calls its refresh listener. */
    static void pull(Activity page) throws Exception {
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection; setRefreshing(true) first shows the spinner as a real
        // gesture would, so the tests can check that the page turns it off again.
        SwipeRefreshLayout swipe = page.findViewById(R.id.refresher);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * Lets the page fill a RoboMenu through its own onCreateOptionsMenu, so findItem reveals which
     * items that page offers.
     */
    static Menu menu(Activity page) {
        RoboMenu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * The path of the most recent request; this throws if the server has received none.
     */
    static String last(List<String> requests) {
        return requests.get(requests.size() - 1);
    }

    @Test
    public void swipeAndMenuRefreshFetchThePageAgainAndRedrawIt() throws Exception {
        Activity home = AppSession.launch();
        Activity more = open(home, "More");
        View before = Screens.find(more.getWindow().getDecorView(), "Guest offers");

        // The count is taken before the pull, so awaitRequests waits for at least one new request
        // and then for every reply to be handled.
        int asked = AppSession.server.requests.size();
        pull(more);
        Screens.awaitRequests(asked);
        assertEquals("Synoto/ClientSupport/GetNodesWithNode", last(AppSession.server.requests));
        assertFalse(((SwipeRefreshLayout) more.findViewById(R.id.refresher)).isRefreshing());
        View after = Screens.find(more.getWindow().getDecorView(), "Guest offers");
        assertNotNull(Screens.shown(more), after);
        // Another view instance carrying the same text proves the cells were drawn again and not
        // simply kept.
        assertNotSame(before, after);

        asked = AppSession.server.requests.size();
        // Item 20 is looked up by id; selecting it must send the same node request that the pull
        // sent.
        more.onOptionsItemSelected(menu(more).findItem(20));
        Screens.awaitRequests(asked);
        assertEquals("Synoto/ClientSupport/GetNodesWithNode", last(AppSession.server.requests));
        assertNotNull(Screens.find(more.getWindow().getDecorView(), "Guest offers"));
    }

    @Test
    public void theLoginPageAndPagesTaggedDisableUpdateDontRefresh() throws Exception {
        Activity home = AppSession.launch();
        Activity more = open(home, "More");
        Activity terms = open(more, "Terms of use");
        assertEquals("terms", terms.getIntent().getStringExtra("NodeID"));
        // The terms page turns off both ways of refreshing: the swipe layout is disabled and its
        // menu has no item 20.
        assertFalse(((SwipeRefreshLayout) terms.findViewById(R.id.refresher)).isEnabled());
        assertNull(menu(terms).findItem(20));

        Activity login = open(home, "Sign in");
        assertEquals("login_root", login.getIntent().getStringExtra("NodeID"));
        int asked = AppSession.server.requests.size();
        // The login page still has a listener, so the pull fires; no request may follow, and
        // settle then only runs the looper, after which the spinner that pull set must be off.
        pull(login);
        Screens.settle();
        assertEquals(asked, AppSession.server.requests.size());
        assertFalse(((SwipeRefreshLayout) login.findViewById(R.id.refresher)).isRefreshing());
    }
}
