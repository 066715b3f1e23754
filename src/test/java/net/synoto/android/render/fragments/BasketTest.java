/*
 * Robolectric tests of shopping, driven from the launcher. They open product pages, tap the plus,
 * minus and add controls the pages draw, return to the shop page, and read its item count and
 * total as text. One test serialises a basket built from parsed JSON and checks the XML. The
 * others cover checkout and item removal, quantity and item limits, refusal of edits while a
 * basket id is set, and quantity pickers. Baskets live in AppData's statics, so every test first
 * empties them; shop, comeBackTo and removeIcon are shared steps, and the first two are public for
 * use outside this class.
 */
package net.synoto.android.render.fragments;

import static net.synoto.android.render.Screens.find;
import static net.synoto.android.render.Screens.open;
import static net.synoto.android.render.Screens.shown;
import static net.synoto.android.render.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URLDecoder;

import androidx.test.platform.app.InstrumentationRegistry;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.comms.NodeJsonParser;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.render.Screens;
import net.synoto.android.storage.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J7: basket and checkout, from the launcher, tapping what the pages draw. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class BasketTest extends ServerTest {

    /**
     * AppData outlives each test, so its buckets, basket list and basket id are cleared and the
     * quantity is put back to 1; the pending-basket test leaves an id set and a quantity of 10.
     */
    @Before
    public void emptyBaskets() {
        AppData.clearBuckets();
        AppData.getBasketList().clear();
        AppData.setBasketId("");
        AppData.setQuantity(1);
    }

    /** A basket line is a copy of its product, sent as XML with the product's alias mode, read-only flag and lines. */
    @Test
    public void aBasketLineCarriesItsProductsAliasModeReadOnlyFlagAndLines() throws Exception {
        // Parses a one-element JSON array into a product priced at 2.00, with alias mode Shared,
        // read-only set and two lines.
        ContentNode product = NodeJsonParser.parseNodeList("[{\"Type\":\"Node.Orderable.Purchaseable\",\"ID\":\"p1\",\"Price\":\"2.00\","
                + "\"AliasMode\":\"Shared\",\"ReadOnly\":true,\"Lines\":2}]").get(0);
        NodeTree basket = new NodeTree("Basket", "b1");
        basket.addCopies(product, 1);
        // toXml returns URL-encoded text, so it is decoded before the checks. The alias mode must
        // come out as an attribute, and the read-only flag and line count as elements.
        String xml = URLDecoder.decode(basket.toXml(), "UTF-8");
        assertTrue(xml, xml.contains("AliasMode=\"Shared\"") && xml.contains("<ReadOnly>true</ReadOnly>") && xml.contains("<Lines>2</Lines>"));
    }

    /** Home, then "Buy tickets" (a part:// link: a real phone has no app for it, so the app asks its server). */
    public static Activity shop() {
        Screens.checkActivities(true);
        return open(AppSession.launch(), "Buy tickets");
    }

    /** The user comes back to a screen (the one above it closed): it pauses and resumes, as on a phone. */
    public static void comeBackTo(Activity a) {
        // Pause goes through the instrumentation, while resume calls the non-public
        // performResume(boolean, String) by reflection. Idling the main looper afterwards runs
        // whatever the resume posted, so the shop's totals are current before they are read.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsAProductWithItsQuantityAndChecksOutTheBasket() {
        Activity shop = shop();
        assertTrue(shown(shop), shown(shop).contains("\"0 item(s)\"") && shown(shop).contains("\"£5.00\""));
        Activity product = open(shop, "Adult Day Ticket");
        // The quantity starts at 1, as set before each test, so two taps on plus make 3 and the
        // button reads ADD 3 TO YOUR BASKET.
        tap(product, "+");
        tap(product, "+");
        tap(product, "ADD 3 TO YOUR BASKET");
        // Adding closes the product page, so the shop is resumed by hand to redraw its count and
        // total: 3 items at £5.00 each gives £15.00.
        assertTrue(product.isFinishing());
        comeBackTo(shop);
        assertTrue(shown(shop), shown(shop).contains("\"3 item(s)\"") && shown(shop).contains("\"£15.00\""));

        Activity checkout = open(shop, "Complete");
        // The Complete link opens the server's checkout node, identified by the NodeID extra.
        assertEquals("checkout", checkout.getIntent().getStringExtra("NodeID"));
        // the server read the basket the request carried (c3-bucketids, c3-bucket-b1)
        assertTrue(shown(checkout), shown(checkout).contains("\"3 x Adult Day Ticket\"") && shown(checkout).contains("\"15.00\""));

        // one of the basket's items is removed from the checkout page, after the user confirms
        removeIcon(checkout.getWindow().getDecorView()).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing takes two clicks, first the icon and then the dialog's positive button. Idling
        // runs the posted removal, leaving 2 of the 3 items in the first bucket.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, AppData.getBuckets().get(0).getItemCount());
    }

    /**
     * Depth-first search for the first visible view with the right_icon id and a click listener.
     * An invisible view hides its whole subtree, and null means none was found.
     */
    static View removeIcon(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == net.synoto.lothianbuses.R.id.right_icon && v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = removeIcon(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void quantityAndItemLimitsHoldAndEditsAreRefusedWhileABasketIsPending() {
        Activity week = open(shop(), "Adult Week Ticket");
        // Twelve taps on plus stop at 10 and twelve on minus stop at 1, so the quantity stays
        // within 1 to 10 whatever the tap count.
        for (int i = 0; i < 12; i++) tap(week, "+");
        assertNotNull(shown(week), find(week.getWindow().getDecorView(), "ADD 10 TO YOUR BASKET"));
        for (int i = 0; i < 12; i++) tap(week, "-");
        assertNotNull(shown(week), find(week.getWindow().getDecorView(), "ADD 1 TO YOUR BASKET"));

        // Nine taps from 1 reach the maximum of 10 and the next is refused; one fewer and one more
        // then return to 10 before adding.
        for (int i = 0; i < 9; i++) tap(week, "One more");
        tap(week, "One more");   // an 11th is over the maximum of 10 items
        tap(week, "One fewer");
        tap(week, "One more");
        tap(week, "Add to basket");
        // Ten items total £200.00 here, so each costs £20.00.
        assertTrue(shown(week), shown(week).contains("\"10 item(s)\"") && shown(week).contains("\"£200.00\""));
        tap(week, "Add to basket");  // 10 more would go over the maximum
        assertTrue(shown(week), shown(week).contains("\"10 item(s)\""));

        // With a basket id set, edits are refused. ShadowDialog is reset first so the dialog
        // checked next can only come from this tap, and the quantity and item count stay at 10.
        AppData.setBasketId("pending-order");
        ShadowDialog.reset();
        tap(week, "One fewer");
        assertNotNull("basket locked dialog", ShadowDialog.getLatestDialog());
        assertEquals(10, AppData.getQuantity());
        assertTrue(shown(week), shown(week).contains("\"10 item(s)\""));
    }

    @Test
    public void quantityPickersFeedTheDynamicBasket() {
        Activity passes = open(shop(), "Group passes");
        for (int i = 0; i < 5; i++) tap(passes, "+");
        // Five taps up leave 4 and five taps down leave 0, so this picker is held between 0 and 4.
        assertEquals("4", ((TextView) passes.findViewById(net.synoto.lothianbuses.R.id.subtitle)).getText().toString());
        for (int i = 0; i < 5; i++) tap(passes, "-");
        assertEquals("0", ((TextView) passes.findViewById(net.synoto.lothianbuses.R.id.subtitle)).getText().toString());
    }

    /** A picker starts at its minimum; a scripted price shows the script's result. */
    @Test
    public void aPickerStartsAtItsMinimumAndAScriptedPriceShows() {
        Activity family = open(open(shop(), "Group passes"), "Family passes");
        assertTrue(shown(family), shown(family).contains("\"£13.00\""));
        tap(family, "+");
        // One tap on plus shows 3, so the picker started at 2, its minimum; the £13.00 comes from
        // the page's price script.
        assertEquals("3", ((TextView) family.findViewById(net.synoto.lothianbuses.R.id.count_quantity_picker)).getText().toString());
    }

    /** A quantity left on one product is not added with another. */
    @Test
    public void aQuantityLeftOnOneProductIsNotAddedWithAnother() {
        Activity shop = shop();
        Activity day = open(shop, "Adult Day Ticket");
        // The quantity raised on the day ticket page is dropped when that page closes without
        // adding, so the single is added once: 1 item at £2.00.
        tap(day, "+");
        day.finish();
        comeBackTo(shop);
        tap(open(shop, "Adult Single"), "ADD 1 TO YOUR BASKET");
        comeBackTo(shop);
        assertTrue(shown(shop), shown(shop).contains("\"1 item(s)\"") && shown(shop).contains("\"£2.00\""));
    }

    /** A refreshed product page with a quantity picker shows the picker once, beside the pay cell. */
    @Test
    public void aRefreshRedrawsAProductsQuantityPickerOnce() {
        Activity single = open(shop(), "Adult Single");
        Screens.menu(single, "Refresh");
        Screens.settle();
        // Markers are counted as pieces minus one; after the refresh, exactly one quantity picker
        // must be in the tree.
        assertEquals(shown(single), 1, shown(single).split("#quantity_picker_widget").length - 1);
    }

    @Test
    public void theServerPopulatesABucketWithItsProductsOnly() {
        Activity reorder = open(shop(), "Buy your last order again");
        // The reorder page's basket, filled by the server, holds only its one product: 1 item at
        // £2.00.
        assertEquals("reorder", reorder.getIntent().getStringExtra("NodeID"));
        assertTrue(shown(reorder), shown(reorder).contains("\"1 item(s)\"") && shown(reorder).contains("\"£2.00\""));
    }
}
