package net.synoto.android.javascript.interfaces;

/**
 * Reloads the current page; bound as refresh.
 */
public interface JsRefreshInterface {

    /**
     * The method name is the bound name scripts call; keep them the same.
     */
    boolean refresh();

}
