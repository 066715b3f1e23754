package net.synoto.android.payment;

/**
 * Payment through Google Pay (Node.FormControls.PayWithGooglePicker): the same flow as the v.zero
 * picker, asked through the "paywithgoogle" provider.
 */
public class GooglePayPickerActivity extends VZeroPickerActivity {

    @Override
    protected String provider() {
        // Only the provider differs; the payment flow and result handling are inherited.
        return "paywithgoogle";
    }
}
