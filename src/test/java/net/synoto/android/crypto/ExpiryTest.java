package net.synoto.android.crypto;

import static net.synoto.android.util.ActivateTest.voucher;
import static net.synoto.android.util.ActivateTest.vouchers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.render.Screens;
import net.synoto.android.render.ShowTicketTest;
import net.synoto.android.render.VoucherFilter;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.DateUtils;
import net.synoto.android.util.TicketUtils;
import net.synoto.lothianbuses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J13 rules: clock tampering, unsent expiries on network return, server force-expiry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class ExpiryTest extends ServerTest {

    private Activity screen;

    @Before
    public void storeTickets() throws Exception {
        ModelHolder.getInstance().clearDb();
        AppData.saveTicketTimers(new HashMap<>());
        AppData.getSearchHistory().clear();
        AppData.getLastSyncTimes().clear();
        AppSession.server.expiries.clear();
        ModelHolder.getInstance().updateVouchers(vouchers(null, "v2001", "v2003", "v2004"), true);
        screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void signOut() {
        new ShowTicketTest().signOut();
    }

    @Test
    public void aTicketShownAfterTheClockWasSetBackExpiresAsClockTampering() throws Exception {
        new ShowTicketTest().noTicketsYet();
        Activity home = AppSession.launch();
        Screens.signIn(home, "jo@example.com", "letmein42");
        Screens.openTicket(home, 0, "Adult Single");
        ContentNode single = ModelHolder.getInstance().getNode("v1002");
        single.setPublished(new Date(single.getPublished().getTime() + 3600000L));   // clock set back an hour: now is before the view

        Activity again = Screens.openTicket(home, 0, "Adult Single");
        Screens.idleUntil(() -> !AppSession.server.expiries.isEmpty());
        assertEquals("Clock Tampering", AppSession.server.expiries.get(0).get("Ticket_ExpiryReason"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_expired).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.imgVoucherCode).getVisibility());
        TextView said = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(DataCacheHolder.getInstance().getString("VoucherClockFraud"), said.getText().toString());
    }

    @Test
    public void aClockSetBackBeforeTheLastViewOrSyncForceExpiresForGood() throws Exception {
        assertFalse(VoucherClockCheck.checkClockTampering(screen, "v2003"));
        ContentNode viewed = ModelHolder.getInstance().getNode("v2003");
        assertTrue(Math.abs(viewed.getPublished().getTime() - System.currentTimeMillis()) < 5000);

        // the clock is now an hour behind the last view
        Date lastView = new Date(viewed.getPublished().getTime() + 3600000L);
        viewed.setPublished(lastView);
        assertTrue(VoucherClockCheck.checkClockTampering(screen, "v2003"));
        assertTrue(viewed.getForceExpired());
        assertEquals(VoucherFilter.VoucherState.EXPIRED, viewed.getKind());
        Screens.idleUntil(() -> AppData.getTicketTimers().isEmpty() && !AppSession.server.expiries.isEmpty());
        Map<String, String> sent = AppSession.server.expiries.get(0);
        assertEquals("Clock Tampering", sent.get("Ticket_ExpiryReason"));
        assertEquals(DateUtils.formatDate(lastView), sent.get("LastTicketViewDT"));

        // the mark stays with the clock right again; a sync ahead of the clock counts as a view
        assertTrue(VoucherClockCheck.checkClockTampering(screen, "v2003"));
        AppData.getLastSyncTimes().put("v2001", new Date(System.currentTimeMillis() + 3600000L));
        assertTrue(VoucherClockCheck.checkClockTampering(screen, "v2001"));
    }

    @Test
    public void aCountdownExpiresItsTicketWhenItRunsOutAndStopsWithItsPage() throws Exception {
        ShowTicketTest.store("{\"Expiry\":\"" + ShowTicketTest.utc(600) + "\"}", "v1002", "v1002_countdown");
        ShowTicketTest.page("v1002").pause().stop().destroy();   // the user leaves the page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());   // its countdown stopped with it

        // far enough ahead that the page is drawn before the expiry, also on a busy machine
        Date expiry = DateUtils.toLocalTime(ShowTicketTest.store("{\"Expiry\":\"" + ShowTicketTest.utc(12) + "\"}", "v1002", "v1002_countdown").get(1).getExpiry());
        Activity page = ShowTicketTest.page("v1002").get();
        String seconds = ((TextView) page.findViewById(R.id.tvCountdownSeconds)).getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(seconds)));   // its ticks, all before the expiry
        Thread.sleep(Math.max(0, expiry.getTime() - System.currentTimeMillis()) + 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the timer's end, after the expiry
        assertEquals(null, page.findViewById(R.id.tvCountdownHours));   // the page shows the ticket expired
    }

    @Test
    public void unsentExpiriesGoOutWhenTheNetworkReturns() throws Exception {
        String base = AppData.getApiBaseUrl();
        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        AppData.setApiBaseUrl("http://127.0.0.1:9/");   // offline: nothing answers
        TicketUtils.activateTicket(screen, voucher("v2003"), new HashMap<>(), false);
        Screens.settle();
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.settle();
        assertTrue(AppData.getTicketTimers().containsKey("v2003"));

        AppData.setApiBaseUrl(base);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.idleUntil(() -> AppData.getTicketTimers().isEmpty());
        assertEquals("v2003", AppSession.server.expiries.get(0).get("ticketid"));
    }

    @Test
    public void aTicketTheServerCancelledIsForceExpiredWhenOpened() throws Exception {
        Map<String, String> opened = new HashMap<>();
        opened.put("ticketid", "v2004");
        opened.put("currentvoucherstatus", "AVAILABLE");
        new NavigationEngine(screen).flagVoucherOpened(opened, null);
        Screens.idleUntil(() -> !AppSession.server.expiries.isEmpty() && AppData.getTicketTimers().isEmpty());
        assertEquals("v2004", AppSession.server.expiries.get(0).get("ticketid"));
        assertFalse(voucher("v2004").getExpiry().after(new Date()));
        assertFalse(voucher("v2004").getExpiry().equals(new Date(0)));
    }
}
