package net.synoto.android.payment;

import net.synoto.android.models.WebPaymentResult;

/**
 * Told the outcome a web payment page reported. The activity hosting PaymentWebFragment
 * implements it.
 */
public interface WebPaymentListener {
    /**
     * Receives the outcome the payment page reported, from PaymentWebFragment.
     */
    void onPaymentResult(WebPaymentResult result);
}
