package net.synoto.android.javascript.interfaces;

/**
 * Activates a voucher from the JSON the script passes; bound as activateVoucher.
 */
public interface JsActivateVoucherInterface {

    /**
     * The script receives the boolean result directly.
     */
    boolean activateVoucher(String json);

}
