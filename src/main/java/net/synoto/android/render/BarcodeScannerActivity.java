package net.synoto.android.render;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.BarcodeView;

import net.synoto.lothianbuses.R;

/**
 * The scan screen that IntentIntegrator opens for BrowserActivity.startScan. It shows the
 * "helper_text" extra over the scanner library's camera view, which runs while the screen is in
 * front. The first code that view decodes is handed to onBarcodeDecoded, which returns it the way
 * IntentIntegrator.parseActivityResult reads it. Leaving the screen without a code returns "cancelled".
 */
public class BarcodeScannerActivity extends AppCompatActivity {

    private BarcodeView scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_scanner_layout);

        TextView helperText = findViewById(R.id.scanner_helper_text);
        String text = getIntent().getStringExtra("helper_text");
        if (text != null) {
            helperText.setText(text);
        }
        // Set before any scan, so leaving by back or any other way returns RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        scanner = findViewById(R.id.barcode_scanner);
        // decodeSingle stops after one decode, so at most one code is returned.
        scanner.decodeSingle(result -> onBarcodeDecoded(result.getText(), result.getBarcodeFormat().toString()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera runs only between resume and pause, so it is released while another screen is
        // in front.
        scanner.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner.pause();
    }

    /** A code was read: it goes back to the screen that asked for the scan. */
    public void onBarcodeDecoded(String contents, String format) {
        // The action and extra keys are the ones IntentIntegrator.parseActivityResult reads, so
        // renaming them hides the result.
        Intent result = new Intent(Intents.Scan.ACTION);
        result.putExtra(Intents.Scan.RESULT, contents);
        result.putExtra(Intents.Scan.RESULT_FORMAT, format);
        setResult(Activity.RESULT_OK, result);
        // Finishing returns the result at once; a later decode cannot replace it.
        finish();
    }
}
