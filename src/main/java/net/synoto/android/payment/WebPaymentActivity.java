package net.synoto.android.payment;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.synoto.android.models.WebPaymentResult;
import net.synoto.android.render.fragments.PaymentWebFragment;
import net.synoto.lothianbuses.R;

/**
 * Hosts the payment partner's web page (PaymentWebFragment). Extras: "URL" and "PaymentRef". When
 * the page reports its result, the screen closes with result code 4722 and the result as the
 * "web_payment_result" extra, as BrowserActivity expects. Leaving it any other way is a cancel.
 */
public class WebPaymentActivity extends AppCompatActivity implements WebPaymentListener {

    /**
     * A custom code, different from RESULT_OK (-1) and RESULT_CANCELED (0). Back navigation leaves
     * the default RESULT_CANCELED, which is read as a cancel.
     */
    public static final int RESULT_WEB_PAYMENT = 4722;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_payment_layout);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a second page.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("URL", getIntent().getStringExtra("URL"));
            args.putString("PaymentRef", getIntent().getStringExtra("PaymentRef"));

            PaymentWebFragment fragment = new PaymentWebFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.payment_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onPaymentResult(WebPaymentResult result) {
        Intent data = new Intent();
        data.putExtra("web_payment_result", result);
        // The result must be set before finish() so the caller receives it.
        setResult(RESULT_WEB_PAYMENT, data);
        finish();
    }
}
