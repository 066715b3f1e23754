package net.synoto.android.javascript.interfaces;

/**
 * Writes a script message to the log; bound as log.
 */
public interface JsLogInterface {

    /**
     * The method name is the bound name scripts call; keep them the same.
     */
    void log(String message);

}
