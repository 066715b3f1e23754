/*
 * Robolectric tests, extending ServerTest, of the ticket wallet. After sign-in, they read the
 * wallet's tabs and the "Ticket summary" page as text and check which titles and section labels
 * appear. Other tests build ContentNode vouchers directly and run VoucherFilter.filterValidNodes,
 * then read the results back from AppData's shared active, available and expired lists, or sort
 * the vouchers with NodeSorter. Helpers render a view tree to a string (tab), pick the title lines
 * out of it (titles) and list node ids in order (ids), so each check is a plain string comparison.
 */
package net.synoto.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.intents.TicketSyncTest;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.storage.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J10: the wallet's tabs and a page's iterator sections list the active, available and expired tickets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class WalletTest extends ServerTest {

    /**
     * Runs TicketSyncTest.freshInstall before every test, so no test depends on what an earlier
     * one left behind.
     */
    @Before
    public void firstStart() throws Exception {
        TicketSyncTest.freshInstall();
    }

    @Test
    public void tabsAndIteratorSectionsListTheTicketsByState() {
        Activity home = AppSession.launch();
        // The account signed in here decides which tickets the pages list; the empty-list test
        // signs in with another account and sees no active tickets.
        Screens.signIn(home, "jo@example.com", "letmein42");

        Activity wallet = Screens.open(home, "My tickets");
        // Tabs are read by position: 0 holds the active tickets, 1 the available and 2 the
        // expired, each in display order, and one title can appear in more than one tab.
        assertEquals("[Adult Week Ticket, Adult Single]", titles(tab(wallet, 0)));
        assertEquals("[Adult Day Ticket]", titles(tab(wallet, 1)));
        String expired = tab(wallet, 2);
        assertEquals("[Adult Return, Adult Day Ticket]", titles(expired));
        assertTrue(expired, expired.contains("\"Expired Fri 31 Jan 2025 at 00:00.\"")); // Ticket.Timeout passed unused

        // The summary page is opened from a newly launched home screen, and its whole decor view
        // is rendered to text so labels from every section can be searched at once.
        String page = AppSession.viewTree(Screens.open(AppSession.launch(), "Ticket summary").getWindow().getDecorView(), "");
        assertTrue(page, page.contains("\"Adult Week Ticket\"") && page.contains("\"Adult Single\"") && page.contains("\"Adult Return\""));
        // Occurrences are counted as pieces minus one: text with "Active" quoted twice splits into
        // three pieces, giving 2. Each label is matched with its quotes so that longer strings
        // containing the word do not count.
        assertEquals(page, 2, page.split("\"Active\"").length - 1);
        assertEquals(page, 1, page.split("\"Available\"").length - 1);
        assertEquals(page, 2, page.split("\"Expired\"").length - 1);
        assertFalse(page, page.contains("No active tickets on this phone"));
        // a section filtered to one ticket type lists that type only
        assertTrue(page, page.contains("\"Weekly: Adult Week Ticket\"") && !page.contains("Weekly: Adult Single"));
    }

    /** Swiped back to, or made anew as when the phone turns, the wallet lists each ticket once. */
    @Test
    public void theWalletListsEachTicketOnceAfterSwipingBackAndTurning() {
        Activity home = AppSession.launch();
        Screens.signIn(home, "jo@example.com", "letmein42");
        // The wallet is rebuilt through an ActivityController from the intent of the screen that
        // "My tickets" opened, so that it can be recreated as a rotation does.
        ActivityController<TicketMainActivity> wallet = Robolectric.buildActivity(TicketMainActivity.class,
                Screens.open(home, "My tickets").getIntent()).setup();
        // Swiping to the expired tab and back to tab 0 returns to a tab whose list was already
        // built.
        tab(wallet.get(), 2);
        assertEquals("[Adult Week Ticket, Adult Single]", titles(tab(wallet.get(), 0)));
        // The titles shown before recreate are the baseline; after recreate, the same list must
        // come back with no title added twice.
        String shown = titles(Screens.shown(wallet.get()));
        wallet.recreate();
        assertEquals(shown, titles(Screens.shown(wallet.get())));
    }

    @Test
    public void emptyListsShowTheirEmptyTemplates() {
        Activity home = AppSession.launch();
        Screens.signIn(home, "sam@example.com", "letmein43");

        // An account without tickets gets the empty template in tab 0; the summary page shows its
        // own empty text and drops the Available section entirely.
        assertTrue(tab(Screens.open(home, "My tickets"), 0).contains("\"You have no active tickets\""));
        String page = AppSession.viewTree(Screens.open(AppSession.launch(), "Ticket summary").getWindow().getDecorView(), "");
        assertTrue(page, page.contains("\"No active tickets on this phone\""));
        assertFalse(page, page.contains("\"Available\""));
    }

    /** VoucherFilter's rules, each kind of ticket once; an undisplayable ticket first must not stop the others being sorted. */
    @Test
    public void filterSortsTicketsByExpiryTimeoutAndDisplayability() throws Exception {
        // Each voucher below is built for one rule. An expiry an hour ahead counts as active, the
        // epoch (new Date(0)) as available, and an hour back as expired, unless another mark moves
        // the voucher to expired.
        long now = System.currentTimeMillis(), hour = 3600000L;
        ContentNode forced = voucher("forced", new Date(now + hour));
        // The force-expired flag outweighs an expiry that is still an hour away.
        forced.setForceExpired(true);
        ContentNode tampered = voucher("tampered", new Date(0));
        // Listing this id in AppData's search history is enough to put the voucher in the expired
        // list.
        AppData.getSearchHistory().add("tampered");
        ContentNode syncedLater = voucher("syncedLater", new Date(now + hour));
        // A last-sync time an hour after now, recorded for this id, also puts a voucher with a
        // future expiry in the expired list.
        AppData.getLastSyncTimes().put("syncedLater", new Date(now + hour));
        // A timeout that has passed overrides the epoch expiry that would otherwise make this
        // voucher available.
        ContentNode timedOut = voucher("timedOut", new Date(0), "2025-01-31T00:00:00Z");
        // This timeout uses a space instead of the T separator and is still read as the same
        // instant, as the final assertion shows; a past timeout also overrides a future expiry.
        ContentNode activeTimedOut = voucher("activeTimedOut", new Date(now + hour), "2025-01-31 00:00:00Z");
        List<ContentNode> all = Arrays.asList(forced, tampered, syncedLater, voucher("active", new Date(now + hour)),
                voucher("available", new Date(0)), voucher("availableUntilLater", new Date(0), "2099-01-01T00:00:00Z"),
                voucher("expired", new Date(now - hour)), timedOut, activeTimedOut);

        // Only AppData's lists are checked afterwards, not the argument; the argument is a
        // resizable ArrayList copy rather than the fixed-size view that Arrays.asList returns.
        VoucherFilter.filterValidNodes(new ArrayList<>(all));

        assertEquals("[active]", ids(AppData.getActiveVouchers()));
        assertEquals("[available, availableUntilLater]", ids(AppData.getAvailableVouchers()));
        // The expired list keeps the order the vouchers were given in, whichever rule sent each
        // one there.
        assertEquals("[forced, tampered, syncedLater, expired, timedOut, activeTimedOut]", ids(AppData.getExpiredVouchers()));
        Date timeout = Date.from(Instant.parse("2025-01-31T00:00:00Z"));
        assertEquals(timeout, timedOut.getExpiry()); // the timeout (UTC) became its expiry
        assertEquals(timeout, activeTimedOut.getExpiry());
    }

    /** On a phone behind UTC, a ticket whose UTC timeout passed an hour ago is expired, from that time. */
    @Test
    public void aUtcTimeoutThatPassedAnHourAgoExpiresOnAPhoneBehindUtc() {
        TimeZone zone = TimeZone.getDefault();
        // The JVM default zone is shared by everything in the run, so the old zone is saved first
        // and put back in finally, even when an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            // The timeout is utc(-3600) with a Z appended; Instant.parse reads it back below, so
            // it must be an ISO instant an hour before now.
            String hourAgo = ShowTicketTest.utc(-3600) + "Z";
            ContentNode ticket = voucher("timedOut", new Date(0), hourAgo);
            VoucherFilter.filterValidNodes(new ArrayList<>(Arrays.asList(ticket)));
            // At GMT-05:00, reading a 10:00Z timeout as local time would give 15:00Z, four hours
            // ahead, and the voucher would not expire; landing in the expired list shows the Z is
            // honoured.
            assertEquals("[timedOut]", ids(AppData.getExpiredVouchers()));
            assertEquals(Date.from(Instant.parse(hourAgo)), ticket.getExpiry());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The wallet's date order, oldest first, holds for tickets whose date ranges overlap (all start at the epoch). */
    @Test
    public void ticketsSortByDateWhenTheirRangesOverlap() {
        ArrayList<ContentNode> tickets = new ArrayList<>();
        // The end dates are added out of order (2, 1, then 3 hours after the epoch), and every
        // voucher's expiry is the epoch, so only the end date can give the order t1, t2, t3.
        for (int hour : new int[]{2, 1, 3}) {
            ContentNode n = voucher("t" + hour, new Date(0));
            n.setEndDate(new Date(hour * 3600000L));
            tickets.add(n);
        }
        assertEquals("[t1, t2, t3]", ids(NodeSorter.sortByDate(tickets, 0)));
    }

    /**
     * Builds a minimal Node.Voucher with the given expiry. A timeout, when given, becomes a
     * Ticket.Timeout tag whose id is the node id followed by Ticket.Timeout, and only the first
     * timeout argument is used. Without a timeout, the tag list is empty but not null.
     */
    private static ContentNode voucher(String id, Date expiry, String... timeout) {
        ContentNode n = new ContentNode();
        n.setNodeId(id);
        n.setType("Node.Voucher");
        n.setExpiry(expiry);
        List<Triplet> tags = new ArrayList<>();
        if (timeout.length > 0) tags.add(new Triplet(id + "Ticket.Timeout", "Ticket.Timeout", timeout[0]));
        n.setTags(tags);
        return n;
    }

    /**
     * List.toString gives the "[a, b]" form that the expected strings are written in.
     */
    private static String ids(List<ContentNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (ContentNode n : nodes) ids.add(n.getNodeId());
        return ids.toString();
    }

    /** What the wallet tab at position shows, once the user has swiped to it. */
    private static String tab(Activity wallet, int position) {
        return AppSession.viewTree(Screens.walletTab(wallet, position), "");
    }

    /** The ticket titles of a tab, in order. */
    private static String titles(String tab) {
        List<String> titles = new ArrayList<>();
        // Keeps lines that hold a "#title " marker and takes the text between their first and last
        // double quote, so a line holding #title "Adult Single" yields Adult Single.
        for (String line : tab.split("\n")) if (line.contains("#title ")) titles.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
        return titles.toString();
    }
}
