package net.synoto.android.javascript.interfaces;

/**
 * Writes a state value; bound as setStateValue.
 */
public interface JsSetStateInterface {

    /**
     * The method name is the bound name scripts call; keep them the same.
     */
    void setStateValue(String key, String value);

}
