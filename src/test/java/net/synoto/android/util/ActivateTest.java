/*
 * Exercises ticket activation: each test starts from vouchers read out of
 * stubs/server/content.json and parsed as a sync reply into the node cache, with AppData's ticket
 * timers and the server's recorded expiries and timeouts emptied, and signs out afterwards. Tests
 * drive TicketUtils directly (activateTicket, getActivationInfo, autoActivateTickets) or through
 * the ticket page in BrowserActivity. They then check the expiry set on the node, the timers
 * AppData keeps while an expiry is pending, and the requests AppSession.server recorded. The
 * static helpers vouchers, voucher and text are public for other tests, and nextFour, day and
 * minute format expected times in the default time zone.
 */
package net.synoto.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.comms.NodeJsonParser;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.Screens;
import net.synoto.android.render.ShowTicketTest;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J11 rules: expiry from Lifetime/LifetimeUnits and the round-down rules, the activation checks, auto-activation, child timeouts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class ActivateTest extends ServerTest {

    /** Alex's tickets (content.json) in the node cache, as a voucher sync stores them; no timers pending. */
    @Before
    public void storeTickets() throws Exception {
        // Empties the node cache and the pending timers so no ticket or pending expiry from an
        // earlier test carries over.
        ModelHolder.getInstance().clearDb();
        AppData.saveTicketTimers(new HashMap<>());
        // Assertions read these recorded requests by index 0, so both lists must start empty.
        AppSession.server.expiries.clear();
        AppSession.server.timeouts.clear();
        // A null overlay stores the query node and the listed vouchers exactly as content.json has
        // them.
        ModelHolder.getInstance().updateVouchers(vouchers(null, "v2001", "v2002", "v2003", "v2004", "v2005", "v2005_activate"), true);
    }

    @After
    public void signOut() {
        new ShowTicketTest().signOut();
    }

    @Test
    public void activateNowAndItsConfirmationActivateAnAvailableTicket() throws Exception {
        new ShowTicketTest().noTicketsYet();
        Activity home = AppSession.launch();
        Screens.signIn(home, "jo@example.com", "letmein42");
        Activity day = Screens.openTicket(home, 1, "Adult Day Ticket");

        // The confirmation must mention the ticket and end at 04:00 AM, the time the day ticket
        // rounds down to.
        Screens.tap(day, text("ActivateNow"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        String asked = ((TextView) confirm.findViewById(android.R.id.message)).getText().toString();
        assertTrue(asked, asked.matches(text("IfYouActivateThis") + " .+ " + text("At") + " 04:00 AM"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: the pending timer is cleared and the server has recorded an
        // expiry request.
        Screens.idleUntil(() -> AppData.getTicketTimers().isEmpty() && !AppSession.server.expiries.isEmpty());

        assertEquals("v1001", AppSession.server.expiries.get(0).get("ticketid"));
        // The server receives todt as "yyyy-MM-dd 04:00", with a space between date and time.
        assertTrue(AppSession.server.expiries.get(0).get("todt").startsWith(nextFour(" ")));
        // After activation the page shows the countdown and no longer offers Activate now.
        assertTrue(day.findViewById(R.id.tvCountdownHours) != null);
        assertTrue(Screens.find(day.getWindow().getDecorView(), text("ActivateNow")) == null);
    }

    @Test
    public void expiryComesFromLifetimeUnitsAndRoundDownRules() throws Exception {
        long now = System.currentTimeMillis();
        // v2003 as stored expires 90 minutes after activation; the 5000 ms tolerance covers the
        // time between reading now and activating.
        assertEquals(now + 90 * 60000L, activate("{}").getTime(), 5000);
        assertEquals(now, activate("{\"LifetimeUnits\":\"journeys\"}").getTime(), 5000);   // other units: expires at once

        // a day ticket rounds down to the first 04:00 after activation
        String rounded = "{\"Lifetime\":1440,\"Tags\":{\"Ticket.RoundExpiryDownToTime\":\"04:00\"}}";
        // Example: activated 15:20 on day D, 1440 minutes reaches D+1 15:20, which rounds down to
        // D+1 04:00, and nextFour gives the same; activated 02:00 on D, the result is D 04:00 and
        // nextFour gives that too, since the hour is below 4.
        assertEquals(nextFour(" "), minute(activate(rounded)));

        // a two-day ticket that rounds down to the previous day ends at 04:00 tomorrow, not the day after
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        String previousDay = "{\"Lifetime\":2880,\"Tags\":{\"Ticket.RoundExpiryDownToTime\":\"04:00\",\"Ticket.RoundDownToPreviousDay\":\"1\"}}";
        // Example: activated 15:20 on D, 2880 minutes reaches D+2 15:20, rounding down gives D+2
        // 04:00, and the previous-day tag moves it to D+1 04:00, the tomorrow expected here.
        assertEquals(day(tomorrow.getTime()) + " 04:00", minute(activate(previousDay)));
    }

    @Test
    public void dayTimeMaskSimilarTicketAndActivationOrderBlock() throws Exception {
        // v2004 carries a day-time mask script, and the message it returns becomes the block
        // message.
        TicketUtils.ActivationInfo masked = TicketUtils.getActivationInfo(voucher("v2004"));
        assertFalse(masked.cancelable);
        assertEquals(text("TicketNotAvailable"), masked.title);
        assertEquals("Off-peak tickets can be used from 09:30", masked.message);
        ContentNode open = voucher("v2004");
        // A mask that evaluates to the empty string lets activation go ahead, so an empty result
        // means allowed.
        open.setTag("Ticket.DayTimeMask", "function isValid() { return ''; } isValid()");
        assertTrue(TicketUtils.getActivationInfo(open).cancelable);

        // the return half waits for the outward half
        TicketUtils.ActivationInfo early = TicketUtils.getActivationInfo(voucher("v2002"));
        assertFalse(early.cancelable);
        assertEquals(text("YouMustActivateTheFollowingTicket"), early.message);
        // Activating the outward half v2001 is what lets v2002 pass below; the similarity check at
        // the end of this test depends on it as well.
        TicketUtils.activateTicket(RuntimeEnvironment.getApplication(), voucher("v2001"), new HashMap<>(), false);
        TicketUtils.ActivationInfo inOrder = TicketUtils.getActivationInfo(voucher("v2002"));
        assertTrue(inOrder.cancelable);
        assertEquals(text("AreYouSure"), inOrder.title);
        assertTrue(inOrder.message, inOrder.message.matches(text("IfYouActivateThis") + " .+ " + text("At") + " 04:00 AM"));

        // a ticket like the active outward one is blocked (the config blocks similar tickets)
        ContentNode twin = vouchers("{\"ComparisonHash\":\"return-out\"}", "v2003").get(1);
        TicketUtils.ActivationInfo similar = TicketUtils.getActivationInfo(twin);
        assertFalse(similar.cancelable);
        assertEquals(text("YouAlreadyHaveSimilarActiveTickets"), similar.message);
    }

    @Test
    public void expiryIsKeptUntilTheServerAnswersOkAndChildTimeoutsFollow() throws Exception {
        ContentNode outward = voucher("v2001");
        TicketUtils.activateTicket(RuntimeEnvironment.getApplication(), outward, new HashMap<>(), false);
        // Right after activation the expiry is held in AppData's timers under the ticket ID, in
        // DateUtils.formatDate form.
        assertEquals(DateUtils.formatDate(outward.getExpiry()), AppData.getTicketTimers().get("v2001").get("todt"));
        // The timers empty once the server has answered, and the server then holds the same todt.
        Screens.idleUntil(() -> AppData.getTicketTimers().isEmpty());
        assertEquals(DateUtils.formatDate(outward.getExpiry()), AppSession.server.expiries.get(0).get("todt"));

        // the return half times out at the first 04:00 a day after the outward activation
        Screens.idleUntil(() -> !AppSession.server.timeouts.isEmpty());
        Map<String, String> timeout = AppSession.server.timeouts.get(0);
        assertEquals("v2002", timeout.get("ticketid"));
        assertTrue(timeout.get("todt"), timeout.get("todt").startsWith(nextFour(" ")));
        // The Timeout tag stored on the node uses "T" between date and time, whereas the server
        // request uses a space.
        assertTrue(voucher("v2002").getTagValue("Ticket.Timeout").startsWith(nextFour("T")));

        // an expiry the server refuses stays pending, though the child's timeout was taken
        ContentNode unknown = vouchers("{\"ID\":\"v2901\",\"Tags\":{\"Ticket.Instance\":\"1\",\"Ticket.InstanceParent\":\"v2901\"}}", "v2001").get(1);
        ContentNode back = voucher("v2002");
        back.setTag("Ticket.InstanceParent", "v2901");
        // Saving v2002 with v2901 as its parent gives activating v2901 a child to time out, which
        // produces the second timeout request awaited below.
        ModelHolder.getInstance().updateNode(back, true);
        TicketUtils.activateTicket(RuntimeEnvironment.getApplication(), unknown, new HashMap<>(), false);
        Screens.idleUntil(() -> AppSession.server.timeouts.size() == 2);
        // Settling lets the expiry request's answer be handled before checking that the v2901
        // timer is still pending.
        Screens.settle();
        assertTrue(AppData.getTicketTimers().containsKey("v2901"));
    }

    @Test
    public void aTicketPastItsTimeoutExpiresInsteadOfActivating() throws Exception {
        activateOnItsPage("v2005");
        assertEquals(text("VoucherHasExpired"), Screens.dialogMessage());
        // The expiry is set to v2005's stored timeout, shown in the default zone, and no timer is
        // left pending.
        assertEquals("2025-01-12 00:00", minute(voucher("v2005").getExpiry()));
        assertTrue(AppData.getTicketTimers().isEmpty());
    }

    @Test
    public void aTimeoutInUtcThatPassedAnHourAgoHoldsOnAPhoneBehindUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Example: at 12:00 UTC a timeout of 11:00Z has passed, but on a phone at 07:00 in
        // GMT-05:00, reading "11:00" as local time would put it four hours ahead.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            ContentNode ticket = voucher("v2005");
            ticket.setTag("Ticket.Timeout", ShowTicketTest.utc(-3600) + "Z");
            ModelHolder.getInstance().updateNode(ticket, true);
            activateOnItsPage("v2005");
            assertEquals(text("VoucherHasExpired"), Screens.dialogMessage());
            assertTrue(AppData.getTicketTimers().isEmpty());
        } finally {
            // Restored in finally so later tests keep the original zone even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    /** Opens the ticket's page, taps Activate now and confirms. */
    private static void activateOnItsPage(String id) {
        // The NodeID extra picks the node the page shows, and setup drives the activity to resumed
        // before the tap.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("NodeID", id);
        Activity page = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
        Screens.tap(page, text("ActivateNow"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling after the confirmation lets callers assert on the resulting dialog and timers.
        Screens.settle();
    }

    @Test
    public void autoActivationRunsOnceWhenItsDateHasPassed() throws Exception {
        // The message names the ticket that was auto-activated; the second call at the end of this
        // test shows an empty string means nothing was activated.
        String message = TicketUtils.autoActivateTickets();

        assertEquals(text("Your") + " School Single " + text("TicketHasBeenAutomaticallyActivated"), message);
        // the 90 minutes run from its auto-activation date, 2025-01-13 07:30 UTC
        assertEquals(java.time.Instant.parse("2025-01-13T09:00:00Z").toEpochMilli(), voucher("v2003").getExpiry().getTime());
        // An expiry of epoch zero is how a voucher that was never activated reads here.
        assertEquals(new Date(0), voucher("v2004").getExpiry());   // its day-time mask blocks auto-activation too
        Screens.idleUntil(() -> AppData.getTicketTimers().isEmpty());
        assertEquals("v2003", AppSession.server.expiries.get(0).get("ticketid"));
        assertEquals("Auto activation", AppSession.server.expiries.get(0).get("Ticket_ExpiryReason"));
        // v2003 now has an expiry, so a second run activates nothing.
        assertEquals("", TicketUtils.autoActivateTickets());
    }

    @Test
    public void theActivatorsIconTakesTheIconSizeNotTheWholeCell() throws Exception {
        // Index 0 is the query node, so index 2 is the activator node v2005_activate.
        ArrayList<ContentNode> event = vouchers(null, "v2005", "v2005_activate");
        event.get(2).setTag("Style.Icon", AppSession.server.baseUrl() + "img/form_on.png");
        event.get(2).setTag("Style.Icon.W", "24");
        event.get(2).setTag("Style.Icon.H", "24");
        ModelHolder.getInstance().updateVouchers(event, true);
        Activity page = ShowTicketTest.page("v2005").get();
        // Only the icon view takes the 24dp size, converted to pixels with dpToPx.
        assertEquals(TicketUtils.dpToPx(24), page.findViewById(R.id.left_icon).getLayoutParams().width);
        View cell = (View) page.findViewById(R.id.cell_background).getParent();   // the activator's whole cell
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, cell.getLayoutParams().width);
    }

    /** Activates Alex's v2003 with the given fields changed; its expiry. */
    private static Date activate(String fields) throws Exception {
        // get(1) skips the query node at index 0.
        ContentNode ticket = vouchers(fields, "v2003").get(1);
        TicketUtils.activateTicket(RuntimeEnvironment.getApplication(), ticket, new HashMap<>(), false);
        return ticket.getExpiry();
    }

    /** The voucher query node and the vouchers of content.json, parsed as the app parses a sync reply; fields overlay each voucher. */
    public static ArrayList<ContentNode> vouchers(String fields, String... ids) throws Exception {
        // The path is relative to the working directory, and the file is decoded as UTF-8.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/content.json")), "UTF-8")).getAsJsonObject();
        JsonArray reply = new JsonArray();
        // The query node goes first, as in a sync reply, which is why callers skip index 0.
        reply.add(data.get("voucherQuery"));
        // Output follows the order of ids; an ID listed twice is added twice, and an ID not in the
        // file adds nothing, which shifts later indexes.
        for (String id : ids)
            for (JsonElement e : data.getAsJsonArray("vouchers")) {
                JsonObject v = e.getAsJsonObject().deepCopy();
                if (!v.get("ID").getAsString().equals(id)) continue;
                if (fields != null)
                    for (Map.Entry<String, JsonElement> f : JsonParser.parseString(fields).getAsJsonObject().entrySet()) {
                        // Tags are merged key by key into the voucher's own Tags, while any other
                        // field replaces the voucher's field whole; in the v2901 overlay, ID is
                        // replaced and the two instance tags join the existing tags.
                        if (f.getKey().equals("Tags")) for (Map.Entry<String, JsonElement> t : f.getValue().getAsJsonObject().entrySet()) v.getAsJsonObject("Tags").add(t.getKey(), t.getValue());
                        else v.add(f.getKey(), f.getValue());
                    }
                reply.add(v);
            }
        return NodeJsonParser.parseNodeList(reply.toString());
    }

    public static ContentNode voucher(String id) {
        // Linear search of the stored vouchers; gives null when none has that ID.
        for (ContentNode n : ModelHolder.getInstance().getVouchers()) if (n.getNodeId().equals(id)) return n;
        return null;
    }

    public static String text(String key) {
        // A key with no string resource comes back unchanged, so a missing text shows up as its
        // key in a failed assertion.
        return DataCacheHolder.getInstance().getString(key);
    }

    /** The first 04:00 from now, as yyyy-MM-dd[sep]04:00. */
    static String nextFour(String sep) {
        Calendar next = Calendar.getInstance();
        // Example: at 03:59 this gives today's date, and at 04:00 or later it gives tomorrow's.
        if (next.get(Calendar.HOUR_OF_DAY) >= 4) next.add(Calendar.DATE, 1);
        return day(next.getTime()) + sep + "04:00";
    }

    static String day(Date d) {
        // The formatter uses the default time zone, so it follows TimeZone.setDefault.
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    static String minute(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
    }
}
