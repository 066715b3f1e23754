package net.synoto.android.javascript.interfaces;

/**
 * Writes a tag value of a given node; bound as setTagValueForNode.
 */
public interface JsSetTagForNodeInterface {

    /**
     * The method name is the bound name scripts call; keep them the same.
     */
    void setTagValueForNode(String nodeId, String key, String value);

}
