package net.synoto.android.javascript.interfaces;

/**
 * Shows a toast; bound as toast.
 */
public interface JsToastInterface {

    /**
     * The method name is the bound name scripts call; keep them the same.
     */
    boolean toast(String message);

}
