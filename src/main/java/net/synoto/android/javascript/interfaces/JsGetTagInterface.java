package net.synoto.android.javascript.interfaces;

/**
 * Reads a tag value; bound as getTagValue.
 */
public interface JsGetTagInterface {

    /**
     * The method name is the bound name scripts call; keep them the same.
     */
    String getTagValue(String key);

}
