/*
 * Robolectric tests of the ticket page and of the helpers behind it. One path signs in and opens
 * tickets from the wallet tabs. Other tests store vouchers directly in ModelHolder and open the
 * matching BrowserActivity through page(). Barcode bitmaps are checked by decoding them again with
 * ZXing in decode, which first pads the image with a white margin. The flash-pass tests call
 * TicketUtils with fixed dates and seeds so that the word and colour are fixed. Both setup and
 * teardown reset auth, the cached model, search history and sync times, since these live in static
 * holders that outlast a single test.
 */
package net.synoto.android.render;

import static net.synoto.android.util.ActivateTest.vouchers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.render.image.BarcodeRenderer;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.ActivateTest;
import net.synoto.android.util.DateUtils;
import net.synoto.android.util.TicketUtils;
import net.synoto.lothianbuses.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J12: an active ticket shows its live barcode, flash pass and countdown; an expired one its expired panel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class ShowTicketTest extends ServerTest {

    /**
     * Runs before each test and again from signOut; it empties the model, search history and sync
     * times so that no ticket from an earlier test is shown.
     */
    @Before
    public void noTicketsYet() {
        StorageHolder.getInstance().putString("AuthHeader", "");   // signed out, as a fresh install
        ModelHolder.getInstance().clearDb();
        AppData.setLastUpdate(new Date(0));
        AppData.getSearchHistory().clear();
        AppData.getLastSyncTimes().clear();
    }

    /** Signed out, no tickets and no marks: this state outlives a test in the JVM. */
    @After
    public void signOut() {
        noTicketsYet();
        // The saved ticket timers are not touched by noTicketsYet, so they are emptied here after
        // each test.
        AppData.saveTicketTimers(new java.util.HashMap<>());
    }

    @Test
    public void anActiveTicketShowsItsLiveCodesAndAnExpiredOneItsExpiredPanel() throws Exception {
        Activity home = AppSession.launch();
        Screens.signIn(home, "jo@example.com", "letmein42");
        // Tab 0 is the wallet's active tab.
        Activity single = Screens.openTicket(home, 0, "Adult Single");

        ImageView barcode = single.findViewById(R.id.imgVoucherCode);
        Bitmap first = ((BitmapDrawable) barcode.getDrawable()).getBitmap();
        // The code image must decode as a QR code carrying the ticket's code text.
        assertEquals("TKT1002-SGL-A", decode(first, BarcodeFormat.QR_CODE).getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the voucher's Interval
        // After five seconds of looper time the drawable holds a new Bitmap instance, which shows
        // the code was drawn again on its interval.
        assertNotSame(first, ((BitmapDrawable) barcode.getDrawable()).getBitmap());
        String word = ((TextView) single.findViewById(R.id.textTicketWordCode)).getText().toString();
        // The flash-pass word must be one of the lines of the bundled word list, which stores them
        // in lower case.
        assertTrue(word, Files.readAllLines(Paths.get("src/main/assets/ticketwords.txt")).contains(word.toLowerCase()));
        assertEquals("1", ((TextView) single.findViewById(R.id.tvCountdownHours)).getText().toString());
        single.findViewById(R.id.imgPhotoIDButton).performClick();   // the photo id, enlarged
        // Tapping the photo button starts ImageActivity; only the started component is checked.
        assertEquals(ImageActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Opening the ticket reported it to the server, and the first recorded report names
        // voucher v1002 with the ACTIVE status.
        Map<String, String> opened = AppSession.server.openedVouchers.get(0);
        assertEquals("v1002", opened.get("ticketid"));
        assertEquals("ACTIVE", opened.get("currentvoucherstatus"));

        // Tab 2 holds the expired tickets.
        Activity expired = Screens.openTicket(home, 2, "Adult Day Ticket");
        // An expired ticket shows its expired panel and hides its code image; it has no countdown
        // view at all and offers no activation.
        assertEquals(View.VISIBLE, expired.findViewById(R.id.layout_expired).getVisibility());
        assertEquals(View.GONE, expired.findViewById(R.id.imgVoucherCode).getVisibility());
        assertNull(expired.findViewById(R.id.tvCountdownHours));
        assertNull(Screens.find(expired.getWindow().getDecorView(), "Activate now"));
    }

    /** An open ticket is drawn again with each minute's ticket refresh, in its state's short-form colour. */
    @Test
    public void anOpenTicketIsRedrawnInItsStateColourEachMinute() {
        Activity home = AppSession.launch();
        Screens.signIn(home, "jo@example.com", "letmein42");
        Activity single = Screens.openTicket(home, 0, "Adult Single");
        // Each pass moves the looper a little over a minute, past the minute's refresh, then waits
        // for that refresh's requests to be answered; two passes show that the redraw repeats.
        for (int minute = 0; minute < 2; minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            Screens.settle();
        }
        // After the redraws, the page background is the short-form colour of the ticket's state.
        assertEquals(0xFFEEEEEE, ((ColorDrawable) single.findViewById(R.id.drawer_layout).getBackground()).getColor());
    }

    @Test
    public void eachCodeTypeRendersAsItsSymbology() throws Exception {
        // Each row gives the code type, the input, the expected ZXing format and the expected
        // decoded text; for UPCA, EAN8 and EAN13 the decoded text is the input plus its computed
        // check digit, for example 03600029145 reads back as 036000291452.
        String[][] cases = {{"QR", "TKT1002-SGL-A", "QR_CODE", "TKT1002-SGL-A"}, {"UPCA", "03600029145", "UPC_A", "036000291452"},
                {"EAN8", "9638507", "EAN_8", "96385074"}, {"EAN13", "590123412345", "EAN_13", "5901234123457"},
                {"Code39", "TKT1002", "CODE_39", "TKT1002"}, {"Code128", "TKT1002-SGL-A", "CODE_128", "TKT1002-SGL-A"},
                {"ITF", "12345678", "ITF", "12345678"}, {"PDF417", "TKT1002-SGL-A", "PDF_417", "TKT1002-SGL-A"},
                {"DataMatrix", "TKT1002-SGL-A", "DATA_MATRIX", "TKT1002-SGL-A"}, {"Aztec", "TKT1002-SGL-A", "AZTEC", "TKT1002-SGL-A"}};
        for (String[] c : cases) {
            // Each symbol is rendered at size 400 from a node that carries only its code type.
            Bitmap b = new BarcodeRenderer().renderBarcode(code(c[0], ""), c[1], 400);
            assertEquals(c[0], c[3], decode(b, BarcodeFormat.valueOf(c[2])).getText());
        }
        // With the Base64 binary-encoding tag, the Aztec symbol carries the Base64 form of the
        // input's bytes, so decoding yields the encoded string rather than TKT1002.
        Bitmap binary = new BarcodeRenderer().renderBarcode(code("Aztec", ",\"Tags\":{\"Aztec.BinaryEncoding\":\"Base64\"}"), "TKT1002", 400);
        assertEquals(Base64.getEncoder().encodeToString("TKT1002".getBytes()), decode(binary, BarcodeFormat.AZTEC).getText());
        // A code type the renderer does not know gives a null bitmap rather than an image.
        assertNull(new BarcodeRenderer().renderBarcode(code("Hologram", ""), "TKT1002", 400));
    }

    @Test
    public void flashPassWordAndColourFollowSeedResolutionAndWordList() throws Exception {
        Date at = new Date(1736500000000L);
        // hour 482361 in windows of 4: window 120590; md5("120590|4|8f3a91") = 335ac5e4...: colour 3 (brownblue),
        // word 0x35 = 53, line 54 of the word list
        ContentNode pass = vouchers("{\"PassType\":\"TWOTONE\",\"Seed\":\"8f3a91\",\"UpdateResolution\":4}", "v1002").get(1);
        androidx.core.util.Pair<String, String> shown = TicketUtils.getTicketWordAndColour(RuntimeEnvironment.getApplication(), at, pass);
        // The word comes back in upper case and the colour as its name, joined here with a space.
        assertEquals("ELBOW brownblue", shown.first + " " + shown.second);
        ContentNode gen2 = vouchers("{\"PassType\":\"TWOTONE_GEN2\",\"Seed\":\"8f3a91\",\"UpdateResolution\":4}", "v1002").get(1);
        // With the same seed, time and resolution, the GEN2 pass type yields a different word, so
        // the pass type takes part in choosing it.
        assertEquals("CURRENT", TicketUtils.getTicketWordAndColour(RuntimeEnvironment.getApplication(), at, gen2).first);

        // numeric passes: the day count since 1990-01-01 (3 on 3 January 1990), squared, over the seed: 9 / 7 = 1.2857
        Date third = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("1990-01-03 12:00");
        ContentNode numeric = vouchers("{\"PassType\":\"TWOTONE_NUMERIC\",\"Seed\":\"7\",\"UpdateResolution\":1}", "v1002").get(1);
        shown = TicketUtils.getTicketWordAndColour(RuntimeEnvironment.getApplication(), third, numeric);
        // The numeric pass shows the four digits after the decimal point of 1.2857, that is 2857,
        // along with its colour.
        assertEquals("2857 yellowpurple", shown.first + " " + shown.second);
    }

    @Test
    public void theCountdownShowsTheRoundDownTimeWhenAskedAndNoDateWhenItsCellHidesIt() throws Exception {
        // The ticket expires 7200 seconds, two hours, from now and asks for the round-down expiry
        // display; its countdown child is stored with it.
        ArrayList<ContentNode> day = store("{\"Expiry\":\"" + utc(7200) + "\",\"Tags\":{\"DisplayRoundDownExpiryTime\":\"1\"}}", "v1001", "v1001_countdown");
        // The expiry is converted to local time so that the expected text is formatted from the
        // same instant the page shows.
        Date at = DateUtils.toLocalTime(day.get(1).getExpiry());
        // The expected text is the ExpiresOn label, the weekday and date, the At label, and the
        // hour and minute, joined by single spaces.
        String expected = ActivateTest.text("ExpiresOn") + " " + new SimpleDateFormat("EEE d MMM yyyy").format(at) + " " + ActivateTest.text("At") + " " + new SimpleDateFormat("HH:mm").format(at);
        assertEquals(expected, ((TextView) page("v1001").get().findViewById(R.id.txtExpiredAR)).getText().toString());

        // Tagging the countdown cell to hide the date and storing the nodes again makes a newly
        // opened page hide the expiry text.
        day.get(2).setTag("Style.Cell.HideExpirationDate", "1");
        ModelHolder.getInstance().updateVouchers(day, true);
        assertEquals(View.GONE, page("v1001").get().findViewById(R.id.txtExpiredAR).getVisibility());
    }

    @Test
    public void aTicketPageFirstInTheProcessShowsItsCodesAndAnEncryptedOneFailingItsTimestampNone() throws Exception {
        AppData.setForegroundColor(null);   // no home page styled yet, as when the system restores a ticket page
        // A ticket stored with its barcode and flash children must open with a code image, even
        // with no styled page opened before it.
        store("{\"Expiry\":\"" + utc(7200) + "\"}", "v1002", "v1002_barcode", "v1002_flash");
        assertTrue(((ImageView) page("v1002").get().findViewById(R.id.imgVoucherCode)).getDrawable() != null);   // its logic set ticketCode
        // An encrypted ticket whose security timestamp lies in 1999 opens with no code image.
        store("{\"Expiry\":\"" + utc(7200) + "\",\"Tags\":{\"Security.HasEncryptedData\":\"1\",\"Security.TimeStamp\":\"19990101000000\"}}", "v1004", "v1004_barcode");
        assertNull(((ImageView) page("v1004").get().findViewById(R.id.imgVoucherCode)).getDrawable());
    }

    /** A ticket of content.json with the fields given, stored with the children named as a sync stores them; the reply's nodes. */
    public static ArrayList<ContentNode> store(String fields, String id, String... children) throws Exception {
        // Index 1 of each vouchers result is the node that was named, so every child's node is
        // taken from its own list and appended; updateVouchers then stores the whole list in one
        // call.
        ArrayList<ContentNode> nodes = vouchers(fields, id);
        for (String child : children) nodes.add(vouchers(null, child).get(1));
        ModelHolder.getInstance().updateVouchers(nodes, true);
        return nodes;
    }

    /** The page of a stored ticket, opened as a tap on it opens it. */
    public static ActivityController<BrowserActivity> page(String id) {
        // setup takes the activity through create, start and resume, so the returned page has
        // already been drawn.
        return Robolectric.buildActivity(BrowserActivity.class, new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("NodeID", id)).setup();
    }

    /** The time so many seconds from now, as the server writes an Expiry. */
    public static String utc(long seconds) {
        // The current UTC time plus the offset, written without a zone; for example, 7200 gives a
        // time two hours ahead.
        return LocalDateTime.now(ZoneOffset.UTC).plusSeconds(seconds).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    private static ContentNode code(String codeType, String more) {
        // Parses a one-node list of barcode type; more is spliced in as raw JSON after CodeType,
        // so it must be empty or start with a comma.
        return net.synoto.android.comms.NodeJsonParser.parseNodeList("[{\"Type\":\"Node.Voucher.BarCode\",\"ID\":\"code\",\"CodeType\":\"" + codeType + "\"" + more + "}]").get(0);
    }

    /** What a scanner reads from the bitmap, shown on a white margin. */
    static Result decode(Bitmap b, BarcodeFormat format) throws Exception {
        // Adds a 40-pixel white border on every side, so a 400-pixel-wide bitmap becomes 480 wide,
        // with each pixel copied to (x + 40, y + 40).
        int m = 40, w = b.getWidth() + 2 * m, h = b.getHeight() + 2 * m;
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, 0xFFFFFFFF);
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) px[(y + m) * w + x + m] = b.getPixel(x, y);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Restricting the reader to the expected format and asking it to try harder; when nothing
        // can be read, decode throws and the test fails.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, java.util.Collections.singletonList(format));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))), hints);
        // The format is checked too, because the same text could also be read under another
        // symbology.
        assertEquals(format, r.getBarcodeFormat());
        return r;
    }
}
