package net.synoto.android.javascript.interfaces;

/**
 * Reads a state value; bound as getStateValue.
 */
public interface JsGetStateInterface {

    /**
     * The method name is the bound name scripts call; keep them the same.
     */
    String getStateValue(String key);

}
