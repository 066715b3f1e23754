// Stand-in for the payment SDKs behind the payment pickers: the Braintree v.zero drop-in
// (VZeroPickerActivity) and Google Pay (GooglePayPickerActivity). Those are billing services of
// outside companies and are not rebuilt here. This stand-in takes no payment: every request is
// answered "not paid" (the user cancelled). Only a test, by its own call to answerNextAsPaid, can
// make the next request answer "paid" with a nonce of its choosing.
package net.synoto.android.payment;

import net.synoto.android.model.ContentNode;

public final class BillingService {

    public interface Listener {
        /** The provider took the payment method; the nonce goes to the server, which charges it. */
        void onPaid(String nonce);

        void onCancelled();
    }

    private static String nextNonce = null;

    private BillingService() {
    }

    /** For tests only: the next request is answered as paid with this nonce, then it resets. */
    public static void answerNextAsPaid(String nonce) {
        nextNonce = nonce;
    }

    /**
     * The picker node carries what the provider needs (ClientToken, Merchant, CurrencyCode,
     * Total, Sandbox); the answer comes straight back.
     */
    public static void requestPayment(String provider, ContentNode pickerNode, Listener listener) {
        String nonce = nextNonce;
        nextNonce = null;
        timber.log.Timber.d("Payment requested from %s", provider);
        if (nonce == null) {
            listener.onCancelled();
        } else {
            listener.onPaid(nonce);
        }
    }
}
