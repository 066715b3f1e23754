package net.synoto.android.javascript.interfaces;

/**
 * Scans a barcode and returns its text; bound as scanBarcode.
 */
public interface JsScanBarcodeInterface {

    /**
     * The method name is the bound name scripts call; keep them the same.
     */
    String scanBarcode(String title);

}
