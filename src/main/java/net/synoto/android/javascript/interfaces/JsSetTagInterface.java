package net.synoto.android.javascript.interfaces;

/**
 * Writes a tag value; bound as setTagValue.
 */
public interface JsSetTagInterface {

    /**
     * The method name is the bound name scripts call; keep them the same.
     */
    void setTagValue(String key, String value);

}
