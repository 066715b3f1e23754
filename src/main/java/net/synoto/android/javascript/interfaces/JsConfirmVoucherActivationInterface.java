package net.synoto.android.javascript.interfaces;

/**
 * Asks the user to confirm a voucher activation; bound as confirmVoucherActivation.
 */
public interface JsConfirmVoucherActivationInterface {

    /**
     * The script passes no voucher details; only the user's answer comes back.
     */
    boolean confirmVoucherActivation();

}
