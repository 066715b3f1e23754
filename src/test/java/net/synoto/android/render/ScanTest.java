package net.synoto.android.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.Map;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.bridge.ScriptBridge;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** J15: a script's scanBarcode gets the scanner's code; app links open their page or go to HandleScannedBarcode. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class ScanTest extends ServerTest {

    /** Opens the app with a link, as the phone does for a link the app handles. */
    private static Activity openLink(String link) {
        // The BROWSABLE category and the app's own package make the link resolve only to the
        // activity this app declares for it, as the phone does when the link is tapped.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when no activity takes the link, and this line then throws
        // NullPointerException, which fails the test.
        String splash = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
        try {
            // The activity that takes the link is started with the link's intent, and follow
            // returns the screen the app lands on after it.
            return AppSession.follow(Robolectric.buildActivity(Class.forName(splash).asSubclass(Activity.class), view).setup().get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void appLinksOpenTheirPartPageOrTheScannedCodesPage() {
        Activity page = openLink("synoto://part/Clients.Demo.Info");
        assertEquals("info", page.getIntent().getStringExtra("NodeID"));

        // This link names no part, so it goes to the scanned codes page and is reported to the
        // server as a scanned code with no context node.
        page = openLink("synoto://stop/kestrel");
        assertEquals("info", page.getIntent().getStringExtra("NodeID"));
        // The most recent report is the one this link made.
        Map<String, String> scanned = AppSession.server.scannedCodes.get(AppSession.server.scannedCodes.size() - 1);
        assertEquals("synoto://stop/kestrel", scanned.get("value"));
        assertFalse(scanned.containsKey("contextnode"));
    }

    /** The camera is a device: what the scanner view decodes goes through the scan screen back to the script. */
    @Test
    public void scriptScanGetsTheScannersCode() throws Exception {
        Activity home = AppSession.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // scanBarcode waits in a nested message loop of the thread the script runs on, which the scan's
        // result ends by a thrown exception; Robolectric's main looper can't be ended so, so the script
        // runs on a looper thread of its own here.
        HandlerThread scriptThread = new HandlerThread("script");
        scriptThread.start();
        new Handler(scriptThread.getLooper()).post(() ->
                new ScriptBridge().executeScript("setStateValue('code', scanBarcode('Scan the code on the bus'));"));

        // A one-element array lets the lambda keep the intent it found.
        Intent[] started = new Intent[1];
        // Waits until scanBarcode on the script thread has started the scan screen.
        // getNextStartedActivity hands each intent out once, so the intent is kept here.
        Screens.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Intent scan = started[0];
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup().get();
        assertEquals("Scan the code on the bus", ((TextView) scanner.findViewById(R.id.scanner_helper_text)).getText().toString());
        // the scanner library's decoder posts what the camera read to the scanner view, as it does on a phone
        Handler decoded = ReflectionHelpers.getField(scanner.findViewById(R.id.barcode_scanner), "resultHandler");
        decoded.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result("BUS42", null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        // Runs the scanner view's handling of the decoded message, which finishes the scan screen
        // with its result.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
        // The home page gets the scan's result as the system would deliver it. That delivery ends
        // the script thread's wait in scanBarcode.
        shadowOf(home).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // setStateValue runs on the script thread, so its value lands some time after the result
        // is delivered.
        Screens.idleUntil(() -> AppData.getStateValues().containsKey("code"));
        assertEquals("BUS42", AppData.getStateValues().get("code"));
    }
}
